package ad.event;

import android.util.Log;

/**
 * Holds one EventLog. run() busy-waits until another thread sets stopped to true.
 */
public class EventSender extends Thread {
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
