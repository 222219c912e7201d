/*
 * Gives one shared store over an xUtils database. Every call opens it through x.getDb with the
 * same DaoConfig, so all callers reach the same event database.
 */
package sdk.dsp.core.ad.store;

import android.util.Log;

import ad.event.EventLog;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Keeps EventLog rows in the SDK's database. Store errors are logged, as the callers do not handle
 * them.
 */
public class EventStore {
    public static EventStore instance;
    /**
     * Version 1 with no upgrade listener. Tests open the database with this same config to read
     * rows directly.
     */
    public DbManager.DaoConfig daoConfig = new DbManager.DaoConfig().setDbName("sjm_dsp_event.db").setDbVersion(1);

    public static EventStore getInstance() {
        if (instance == null) {
            synchronized (EventStore.class) {
                if (instance == null) {
                    instance = new EventStore();
                }
            }
        }
        return instance;
    }

    /**
     * Inserts the record and sets its dbId.
     */
    public void save(EventLog log) {
        try {
            // saveBindingId writes the generated id back into the log object. A later update needs
            // that id to find the row.
            x.getDb(daoConfig).saveBindingId(log);
        } catch (DbException e) {
            Log.d("test", "EventStore.save.e=" + e.toString());
        }
    }

    public void update(EventLog log) {
        try {
            // update rewrites the row whose id matches the log, so it only has an effect on a log
            // that was saved first.
            x.getDb(daoConfig).update(log);
        } catch (DbException e) {
            Log.d("test", "EventStore.update.e=" + e.toString());
        }
    }
}
