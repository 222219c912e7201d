/*
 * Supplies two device identifiers. One is the telephony device id, which falls back to the text
 * "null". The other is a random UUID kept in SdkSharedPreferences, so it stays the same across
 * calls and launches.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sjm.sjmdsp.core.config.SdkSharedPreferences;

import java.util.UUID;

public class DeviceIdUtil {

    /**
     * The phone's device id, or "null" when it is denied.
     */
    public static String getImei(Context ctx) {
        // Any exception, such as a SecurityException when the phone permission is missing, lands
        // in the empty catch and yields "null".
        try {
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null) {
                return imei;
            }
        } catch (Exception e) {}
        return "null";
    }

    /**
     * A random UUID, made on first use and kept in the SDK's preferences.
     */
    public static String getUuid(Context ctx) {
        String uuid = SdkSharedPreferences.getString(ctx, "uuid");
        // getString returns "" for a missing key, so the empty check detects first use. The new
        // value is stored with apply.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SdkSharedPreferences.putString(ctx, "uuid", uuid);
        }
        return uuid;
    }
}
