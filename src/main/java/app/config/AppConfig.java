/*
 * Process-wide static settings whose defaults stand until DspInitializer.init overwrites them.
 * saveToken writes preferences through the static context, so init or loadToken must have set it
 * first.
 */
package app.config;

import android.content.Context;

import com.sjm.sjmdsp.core.config.SdkSharedPreferences;

public class AppConfig {
    public static Context context;
    public static String appId;
    public static String appKey = "00000000";
    public static String appVersion = "0.0.0";
    public static String platformId = "111";
    public static String sdkVersion = "0.0.0";
    public static String token;
    public static String savedToken = "";

    public static void loadToken(Context ctx) {
        AppConfig.context = ctx;
        // Only savedToken is filled here; token stays unset until saveToken runs.
        AppConfig.savedToken = SdkSharedPreferences.getString(context, "token");
    }

    public static void saveToken(String token) {
        AppConfig.token = token;
        SdkSharedPreferences.putString(context, "token", token);
    }
}
