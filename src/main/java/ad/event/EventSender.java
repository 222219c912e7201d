package ad.event;

import android.util.Log;

import app.net.ApiUrls;
import app.net.RequestBuilder;

import org.json.JSONObject;
import org.xutils.ex.HttpException;

/**
 * Sends one EventLog to the events endpoint. stopped is set once it is answered or its retries are
 * used up; run() busy-waits until then.
 */
public class EventSender extends Thread implements RequestBuilder.Callback {
    public boolean stopped;
    public int retries = 2;
    public EventLog  log;

    public EventSender(EventLog log) {
        this.log = log;
    }

    public void prepare() {
        if (log == null) {
            return;
        }
        new RequestBuilder(this).post(ApiUrls.EVENTS_URL, log.toMap());
    }

    @Override
    public void onResult(int code, String msg, JSONObject data, String message) {
        stopped = true;
    }

    /**
     * A failed send is tried again while retries last.
     */
    @Override
    public void onFailure(HttpException ex, String content) {
        if (retries-- > 0) {
            prepare();
        } else {
            stopped = true;
        }
    }

    @Override
    public void run() {
        Log.i(Thread.currentThread().getName(), "----Start to connect:");
        try {
            prepare();
            // spins until stopped is set
            while (!stopped) {

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
