/*
 * Copies the caller's parameters into a new map, then adds app and location parameters before the
 * normal request runs. Those added parameters replace caller keys with the same name, and the
 * caller's map is left unchanged.
 */
package app.net;

import app.util.AppInfoUtil;
import app.util.LocationUtil;

import java.util.HashMap;
import java.util.Map;

public class SignedHttpTask extends HttpRequestTask {
    public SignedHttpTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    public Map<String, String> doInBackground(Map<String, String>... maps) {
        HashMap<String, String> deviceParams = new HashMap<>();
        if (maps.length > 0) {
            Map<String, String> params = maps[0];
            deviceParams.putAll(params);
        }
        deviceParams.putAll(AppInfoUtil.getAppParams());
        deviceParams.putAll(LocationUtil.getLocationParams());
        return super.doInBackground(deviceParams);
    }
}
