package app.net;

import android.util.Log;

import app.util.SignUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sjm.xuitls.x;

public class RequestBuilder {

    public String url;
    public int timeout = 0;
    public RequestBuilder.Callback callback;

    public RequestBuilder(RequestBuilder.Callback callback) {
        this.callback = callback;
    }

    public RequestBuilder get(String url, Map<String, String> params) {
        this.url = url;
        params.putAll(DeviceInfo.INSTANCE.getDeviceInfo());
        params.put(
                "sign",
                SignUtil.makeSign(
                        SignUtil.prepareSign(
                                SignUtil.joinParams(params, true, false)
                        )
                )
        );
        r.a.f.c method = r.a.f.c.GET;
        r.a.f.f_2 mapparams = buildRequest(method, params);
        Log.d("main", "mapparams=" + mapparams.toString());
        send(method, mapparams);
        return this;
    }

    public RequestBuilder post(String url, Map<String, String> params) {
        this.url = url;
        r.a.f.c method = r.a.f.c.POST;
        r.a.f.f_2 mapparams = buildRequest(method, params);
        send(method, mapparams);
        return this;
    }

    public RequestBuilder put(String url, Map<String, String> params) {
        this.url = url;
        r.a.f.c method = r.a.f.c.PUT;
        r.a.f.f_2 mapparams = buildRequest(method, params);
        send(method, mapparams);
        return this;
    }

    public RequestBuilder setTimeout(int value) {
        if (value > 0) {
            this.timeout = value;
        }
        return this;
    }

    private void send(r.a.f.c method, r.a.f.f_2 mapparams) {
        x.http().request(method, mapparams, new r.a.b.a.e_2<String>(){
            @Override
            public void onSuccess(String result) {
                RequestBuilder.this.parseResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (RequestBuilder.this.callback != null) {
                    if (!RequestBuilder.this.isValid()
                            || ex instanceof r.a.e.d_2) {
                        try {
                            RequestBuilder.this
                                    .callback
                                    .onFailure((r.a.e.d_2) ex, "网络错误");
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
            public void a(r.a.b.a.d_2 arg0) {

            }
        });
    }

    private r.a.f.f_2 buildRequest(r.a.f.c method, Map<String, String> params) {
        r.a.f.f_2 mapparams = new r.a.f.f_2(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (method.equals(r.a.f.c.POST)) {
                mapparams.a(entry.getKey(), (Object) entry.getValue());
            } else if (method.equals(r.a.f.c.GET)) {
                mapparams.c(entry.getKey(), entry.getValue());
            } else if (method.equals(r.a.f.c.PUT)) {
                mapparams.b(entry.getKey(), (Object) entry.getValue());
            }
        }
        mapparams.c(timeout);
        return mapparams;
    }

    // 是否有效
    private boolean isValid() {
        return true;
    }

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

        void onFailure(r.a.e.d_2 ex, String content);
    }

}
