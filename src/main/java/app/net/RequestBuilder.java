/*
 * Sends requests through the xUtils HTTP client and reports the result to a Callback. Each of get,
 * post and put stores the url, puts the parameters into RequestParams according to the method, and
 * sends at once. setTimeout must therefore be called before them to take effect. Only get merges
 * in the cached device info and adds a signature over the combined parameters.
 */
package app.net;

import android.util.Log;

import sdk.dsp.core.util.sign.SignUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RequestBuilder {

    public String url;
    /**
     * Stays 0 until setTimeout gets a positive value; it is applied to every request built after
     * that.
     */
    public int timeout = 0;
    public RequestBuilder.Callback callback;

    public RequestBuilder(RequestBuilder.Callback callback) {
        this.callback = callback;
    }

    public RequestBuilder get(String url, Map<String, String> params) {
        this.url = url;
        // Changes the caller's map: device fields are merged in and replace any caller keys with
        // the same name.
        params.putAll(DeviceInfo.INSTANCE.getDeviceInfo());
        // The signature is computed after the merge over every parameter present at this point; a
        // key added later would not be covered.
        params.put(
                "sign",
                SignUtil.sign(
                        SignUtil.join(
                                SignUtil.buildPairs(params, true, false)
                        )
                )
        );
        HttpMethod method = HttpMethod.GET;
        RequestParams mapparams = buildRequest(method, params);
        Log.d("main", "mapparams=" + mapparams.toString());
        send(method, mapparams);
        return this;
    }

    /**
     * Unlike get, post sends only the caller's parameters, as form body fields, with no device
     * info and no signature.
     */
    public RequestBuilder post(String url, Map<String, String> params) {
        this.url = url;
        HttpMethod method = HttpMethod.POST;
        RequestParams mapparams = buildRequest(method, params);
        send(method, mapparams);
        return this;
    }

    public RequestBuilder put(String url, Map<String, String> params) {
        this.url = url;
        HttpMethod method = HttpMethod.PUT;
        RequestParams mapparams = buildRequest(method, params);
        send(method, mapparams);
        return this;
    }

    /**
     * Values of zero or below are ignored and the previous timeout is kept.
     */
    public RequestBuilder setTimeout(int value) {
        if (value > 0) {
            this.timeout = value;
        }
        return this;
    }

    private void send(HttpMethod method, RequestParams mapparams) {
        // onSuccess parses the body, and onError turns failures into onFailure; the finished and
        // cancelled callbacks are not passed on.
        x.http().request(method, mapparams, new CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                RequestBuilder.this.parseResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (RequestBuilder.this.callback != null) {
                    // isValid returns true, so this branch is taken only for an HttpException. If
                    // the callback's onFailure throws, it is called a second time with a null
                    // exception and a different message.
                    if (!RequestBuilder.this.isValid()
                            || ex instanceof HttpException) {
                        try {
                            RequestBuilder.this
                                    .callback
                                    .onFailure((HttpException) ex, "网络错误");
                        } catch (Exception e) {
                            RequestBuilder.this
                                    .callback
                                    .onFailure(null, "网络错误11");
                        }
                    } else {
                        RequestBuilder.this
                                .callback
                                .onFailure(null, "其他请求错误");
                    }
                }

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(CancelledException cancelled) {

            }
        });
    }

    /**
     * POST parameters become body fields, GET parameters go into the query string, and PUT
     * parameters are added as plain parameters. The url set just before by the caller and the
     * current timeout are used.
     */
    private RequestParams buildRequest(HttpMethod method, Map<String, String> params) {
        RequestParams mapparams = new RequestParams(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (method.equals(HttpMethod.POST)) {
                mapparams.addBodyParameter(entry.getKey(), entry.getValue());
            } else if (method.equals(HttpMethod.GET)) {
                mapparams.addQueryStringParameter(entry.getKey(), entry.getValue());
            } else if (method.equals(HttpMethod.PUT)) {
                mapparams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        mapparams.setConnectTimeout(timeout);
        return mapparams;
    }

    // 是否有效
    private boolean isValid() {
        return true;
    }

    /**
     * Reads code, msg and data in that order. A JSON error stops at the first missing field, but
     * finally still calls onResult with what was read. For example, a body with no data reports
     * its code and msg with null data, and a body that cannot be parsed reports 0 and an empty
     * msg.
     */
    private void parseResponse(String resp) {
        if (callback != null) {
            int code = 0;
            JSONObject data = null;
            String msg = "";
            try {
                JSONObject jsonObject = new JSONObject(resp);
                code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = jsonObject.getJSONObject("data");
            } catch (JSONException e) {

            } finally {
                callback.onResult(code, msg, data, "");
            }
        }
    }

    public interface Callback {
        void onResult(int code, String msg, JSONObject data, String message);

        void onFailure(HttpException ex, String content);
    }

}
