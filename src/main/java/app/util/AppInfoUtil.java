/*
 * Reads the host app's display label from its ApplicationInfo, and packs the app identity held in
 * AppConfig into a request-parameter map.
 */
package app.util;

import android.content.Context;

import app.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class AppInfoUtil {

    /**
     * The host app's label.
     */
    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * The app's identity from AppConfig, a new map each call.
     */
    public static Map<String, String> getAppParams() {
        Map<String, String> params = new HashMap<>();
        // Values are read from AppConfig on each call, so a map built before init carries the
        // earlier values. A null field becomes a null map value.
        params.put("sjm_id", AppConfig.platformId);
        params.put("app_version", AppConfig.appVersion);
        params.put("sdk_version", AppConfig.sdkVersion);
        return params;
    }
}
