/*
 * Entry point for reporting ad events. sendEvent first builds an EventLog, which persists itself,
 * wraps it in an EventSender and passes it to the lazily created singleton, whose enqueue starts
 * the upload. For SHOW and CLICK it then issues a GET to each of the ad's show or click tracking
 * URLs through the xUtils HTTP client. The two stages sit in separate try blocks, so a failure
 * while logging still lets the URL pings run, and exceptions never reach the caller.
 */
package ad.event;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import sdk.dsp.core.ad.model.AdData;

public class EventReporter {
    public static EventReporter instance;
    public final int threadCount = 3;
    public ThreadPoolExecutor executor;

    public static final String LOAD = "EVENT_LOAD";
    public static final String SHOW = "EVENT_SHOW";
    public static final String CLICK = "EVENT_CLICK";
    public static final String ERROR = "EVENT_ERROR";
    public static final String OTHER = "EVENT_OTHER";
    public static final String START = "EVENT_START";
    public static final String FINISH = "EVENT_FINISH";
    public static final String CLOSE = "EVENT_CLOSE";
    public static final String DOWNLOAD_START = "EVENT_DOWNLOAD_START";
    public static final String DOWNLOAD_SUCCESS = "EVENT_DOWNLOAD_SUCCESS";
    public static final String DOWNLOAD_FAIL = "EVENT_DOWNLOAD_FAIL";
    public static final String INSTALL_START = "EVENT_INSTALL_START";
    public static final String INSTALL_SUCCESS = "EVENT_INSTALL_SUCCESS";
    public static final String INSTALL_FAIL = "EVENT_INSTALL_FAIL";
    public static final String PAGE_OPEN = "EVENT_PAGE_OPEN";
    public static final String PAGE_CLOSE = "EVENT_PAGE_CLOSE";
    public static final String PAGE_OPEN_FAIL = "EVENT_PAGE_OPEN_FAIL";

    public EventReporter() {
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Uses the event name as the message, so reportEvent(data, SHOW) stores the message
     * "EVENT_SHOW".
     */
    public static void reportEvent(AdData data, String event) {
        sendEvent(data, event, event);
    }

    public static void reportEventWithMessage(AdData data, String event, String message) {
        sendEvent(data, event, message);
    }

    /**
     * A null data makes the EventLog constructor throw, which is caught and logged, and the URL
     * stage then skips its loops through its own null checks. A null event reaches event.equals
     * and is swallowed by the second catch.
     */
    public static void sendEvent(AdData data, String event, String message) {
        try {
            EventLog log = new EventLog(data, event, message);
            EventSender eventSender = new EventSender(log);
            getInstance().enqueue(eventSender);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", "adDspReport.eventReport.e=" + e.toString());
        }
        try {
            // Only SHOW and CLICK trigger tracking requests; every other event is only logged and
            // uploaded.
            if (event.equals(EventReporter.SHOW)) {
                // report exposure url
                if (data != null && data.showUrls != null && data.showUrls.length > 0) {
                    for (String url: data.showUrls) {
                        reportUrl(url);
                    }
                }
            }
            else if (event.equals(EventReporter.CLICK)) {
                // report click url
                if (data != null && data.clickUrls != null && data.clickUrls.length > 0) {
                    for (String url: data.clickUrls) {
                        reportUrl(url);
                    }
                }
            }
        } catch (Exception e) {}
    }

    public static void reportUrl(String url) {
        Log.d("test", "dspReport.url=" + url);
        // Each URL is requested once with GET; only a successful response is logged, and errors or
        // cancellations are ignored without retry.
        RequestParams requestParams = new RequestParams(url);
        x.http().request(HttpMethod.GET, requestParams, new CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d("test", "dspreport.onSuccess=" + s);
            }

            @Override
            public void onCancelled(CancelledException cancelled) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public static EventReporter getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    public void enqueue(EventSender eventSender) {
        // prepare is called directly and the EventSender thread is never started, so the request
        // is issued from the caller's thread.
        eventSender.prepare();
    }
}
