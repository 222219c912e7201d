/*
 * One recorder serves both callback interfaces. onResult stores the code, msg, data and message.
 * onFailure stores the exception and puts its content into msg. Both set done last.
 */
package support;

import app.net.HttpRequestTask;
import app.net.RequestBuilder;

import org.json.JSONObject;
import org.xutils.ex.HttpException;

/**
 * Keeps what a RequestBuilder or HTTP task reports.
 */
public class Recorder implements RequestBuilder.Callback, HttpRequestTask.ResultCallback {
    /**
     * volatile because the callbacks run on another thread while the test polls. Because done is
     * written last, the other fields are visible once done reads true.
     */
    public volatile boolean done;
    public int code;
    public String msg;
    public JSONObject data;
    public String message;
    public HttpException failure;

    @Override
    public void onResult(int code, String msg, JSONObject data, String message) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.message = message;
        done = true;
    }

    @Override
    public void onFailure(HttpException ex, String content) {
        this.failure = ex;
        this.msg = content;
        done = true;
    }
}
