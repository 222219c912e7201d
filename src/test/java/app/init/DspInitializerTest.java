/*
 * Checks DspInitializer. The four-argument init stores key, version and platform id in AppConfig
 * and sends a signed GET to the init path. The returned token is then kept both in memory and in
 * preferences. The two-argument init changes only the platform id. Error answers, answers without
 * a token and a failed connection must all clear requesting and save no token. A last test checks
 * the fields DeviceInfo collects and its fallbacks for a null context.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import app.config.AppConfig;
import app.net.DeviceInfo;

import adserver.AdServer;

import com.sjm.sjmdsp.core.config.SdkSharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import sdk.dsp.core.util.sign.SignUtil;
import support.SdkTest;

public class DspInitializerTest extends SdkTest {

    @Test
    public void initSendsSignedRequestAndKeepsTheToken() {
        DspInitializer init = DspInitializer.getInstance();
        init.init(app, "key1", "2.0", "9001");

        assertEquals("key1", AppConfig.appKey);
        assertEquals("2.0", AppConfig.appVersion);
        assertEquals("9001", AppConfig.platformId);
        assertTrue(init.initialized);
        // requesting is still true when init returns because the request runs asynchronously. It
        // clears once the answer is handled.
        assertTrue(init.requesting);
        waitFor(() -> !init.requesting);

        List<AdServer.Request> inits = requests(AdServer.INIT_PATH);
        assertEquals(1, inits.size());
        assertEquals("GET", inits.get(0).method);
        // A mutable copy, so sign can be removed before the signature is recomputed.
        Map<String, String> query = new HashMap<>(inits.get(0).query);
        assertEquals("9001", query.get("sjm_id"));
        assertEquals("2.0", query.get("app_version"));
        assertEquals(Build.MODEL, query.get("model"));
        String sign = query.remove("sign");
        // Unlike event posts, the init query is signed with empty values kept (skipEmpty false),
        // so a blank field still counts toward the signature.
        assertEquals(SignUtil.sign(SignUtil.join(SignUtil.buildPairs(query, true, false))), sign);

        assertEquals(server.tokens.get(0), AppConfig.token);
        // loadToken reads the token back from preferences into savedToken, proving it was written
        // to disk and not only held in memory.
        AppConfig.loadToken(app);
        assertEquals(server.tokens.get(0), AppConfig.savedToken);
    }

    @Test
    public void shortInitLeavesKeyAndVersionAsTheyAre() {
        String appKey = AppConfig.appKey;
        String appVersion = AppConfig.appVersion;
        // The short init replaces only platformId. The key and version keep whatever was set
        // before.
        DspInitializer.getInstance().init(app, "9002");

        assertEquals("9002", AppConfig.platformId);
        assertEquals(appKey, AppConfig.appKey);
        assertEquals(appVersion, AppConfig.appVersion);
        waitFor(() -> !DspInitializer.getInstance().requesting);
        assertEquals("9002", requests(AdServer.INIT_PATH).get(0).query.get("sjm_id"));
        assertEquals(server.tokens.get(0), AppConfig.token);
    }

    @Test
    public void answersWithoutATokenSaveNothing() throws Exception {
        DspInitializer init = DspInitializer.getInstance();
        AppConfig.context = app;
        // token is cleared first, so any value seen later could only come from these answers.
        AppConfig.token = null;

        init.requesting = true;
        // A 500 is rejected even though its data carries a token, and a 200 with empty data has no
        // token to save. Both still clear requesting.
        init.onResult(500, "error", new JSONObject("{\"token\":\"t1\"}"), "");
        assertFalse(init.requesting);
        init.requesting = true;
        init.onResult(200, "ok", new JSONObject("{}"), "");
        assertFalse(init.requesting);

        useProxy(closedPort());
        // A third case: an init whose request cannot connect must also end with requesting false
        // and no token.
        init.init(app, "9001");
        waitFor(() -> !init.requesting);

        assertNull(AppConfig.token);
        // getString returns "" for a missing key, so an empty string means nothing was written.
        assertEquals("", SdkSharedPreferences.getString(app, "token"));
    }

    @Test
    public void deviceInfoHoldsTheDeviceFields() {
        startSdk();
        Map<String, String> info = DeviceInfo.INSTANCE.getDeviceInfo();

        // Most keys are only checked for presence, since their values depend on the emulated
        // device.
        for (String key : new String[] {"oaid", "uuid", "brand", "model", "systemVer", "packageName", "osv",
                "osl", "androidid", "devicetype", "orientation", "width", "height", "networktype", "operator",
                "image_width", "image_height", "appname", "ipAddress", "location"}) {
            assertTrue(key, info.containsKey(key));
        }
        assertEquals(Build.BRAND, info.get("brand"));
        assertEquals("a1b2c3d4", info.get("androidid"));
        assertEquals(app.getPackageName(), info.get("packageName"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.get("osl"));
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().widthPixels), info.get("width"));
        assertEquals(SdkSharedPreferences.getString(app, "uuid"), info.get("uuid"));
        // Without a location permission, the helper's "null" text is stored rather than leaving
        // the key out.
        assertEquals("null", info.get("location"));

        // A null context yields zero sizes and a not-large screen instead of an exception.
        assertEquals(0, DeviceInfo.getScreenWidth(null));
        assertEquals(0, DeviceInfo.getScreenHeight(null));
        assertFalse(DeviceInfo.isLargeScreen(null));
    }
}
