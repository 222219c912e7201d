/*
 * Singleton that sets up the SDK and handles the reply to a token request. Both init overloads
 * write the caller's values into AppConfig, initialise the xUtils library, load the stored token
 * and start SdkStarter, then mark the instance initialized; the longer overload also sets appKey
 * and appVersion. The context is cast to Application, so passing any other Context throws
 * ClassCastException after the first AppConfig fields are set. As a RequestBuilder callback it
 * saves a token from a 200 reply, and requesting is cleared on every reply or failure.
 */
package app.init;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.config.AppConfig;
import app.net.RequestBuilder;

import sdk.dsp.core.ad.setup.SdkStarter;

import org.json.JSONObject;

import org.xutils.ex.HttpException;
import org.xutils.x;

public class DspInitializer implements RequestBuilder.Callback {
    public boolean requesting;
    public boolean initialized;
    public String config;
    public static DspInitializer instance;

    public DspInitializer() {

    }

    public static DspInitializer getInstance() {
        if (instance == null) {
            synchronized (DspInitializer.class) {
                if (instance == null) {
                    instance = new DspInitializer();
                }
            }
        }
        return instance;
    }

    private void markInitialized() {
        initialized = true;
    }

    public void init(Context context, String platformId) {
        AppConfig.context = context;
        AppConfig.platformId = platformId;
        Application app = (Application) context;

        x.Ext.init(app);
        AppConfig.loadToken(context);

        SdkStarter.start(app);
        markInitialized();
    }

    public void init(Context context, String appKey, String appVersion, String platformId) {
        AppConfig.context = context;
        AppConfig.platformId = platformId;
        AppConfig.appKey = appKey;
        AppConfig.appVersion = appVersion;
        Application app = (Application) context;
        x.Ext.init(app);
        AppConfig.loadToken(context);
        SdkStarter.start(app);
        markInitialized();
    }

    @Override
    public void onResult(int code, String msg, JSONObject data, String json) {
        // Only code 200 sets initialized and stores the token; any other code is just logged.
        if (code == 200) {
            initialized = true;
            try {
                // A null data or a missing token key throws, which the catch logs, leaving the
                // saved token unchanged while initialized is already true.
                String token = data.getString("token");
                if (token != null) {
                    Log.d("test", "DspInit.token received");
                    AppConfig.saveToken(token);
                } else {
                    Log.d("test", "DspInit.token=null");
                }
            } catch (Exception e) {
                Log.d("test", "DspInit.token.e=" + e.toString());
            }
        }
        else {
            Log.d("test", "DspInit.token.code=" + code + ",msg=" + msg);
        }

        requesting = false;
    }

    @Override
    public void onFailure(HttpException e, String errorMsg) {
        Log.d("main", "DspInit.onFailure.msg=" + errorMsg);

        requesting = false;
    }
}
