/*
 * Wraps one private SharedPreferences file under NAME, with string reads that default to empty and
 * string writes.
 */
package com.sjm.sjmdsp.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences file.
 */
public class SdkSharedPreferences {
    public static final String NAME = "HZ_sjm_Config";

    private static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public static String getString(Context ctx, String key) {
        return get(ctx).getString(key, "");
    }

    public static void putString(Context ctx, String key, String value) {
        get(ctx).edit().putString(key, value).apply();
    }
}
