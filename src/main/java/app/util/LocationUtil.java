/*
 * Turns the last known location from any enabled provider into a "lat,lng" string, and wraps it in
 * a one-entry request map. getLocationParams uses AppConfig.context, which must be set first.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class LocationUtil {

    /**
     * "lat,lng" of the last known location, or "null" when there is none or no permission.
     */
    public static String getLocation(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Providers are tried in the order getProviders returns them, and the first with a
            // cached fix wins. For example, 31.2 and 121.5 give "31.2,121.5". No new fix is ever
            // requested.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (Exception e) {}
        return "null";
    }

    public static Map<String, String> getLocationParams() {
        Map<String, String> params = new HashMap<>();
        params.put("location", getLocation(AppConfig.context));
        return params;
    }
}
