/*
 * Starts SDK initialization by marking the DspInitializer singleton as requesting, then sending a
 * GET to the init URL with the app-identity parameters.
 */
package sdk.dsp.core.ad.setup;

import android.app.Application;

import app.init.DspInitializer;
import app.net.ApiUrls;
import app.net.RequestBuilder;
import app.util.AppInfoUtil;

/**
 * Sends the init request; its answer reaches DspInitializer.onResult or onFailure.
 */
public class SdkStarter {

    public static void start(Application application) {
        DspInitializer initializer = DspInitializer.getInstance();
        // The flag is raised before the request is sent, so callers that poll requesting see it
        // set until the answer's callback clears it.
        initializer.requesting = true;
        new RequestBuilder(initializer).get(ApiUrls.INIT_URL, AppInfoUtil.getAppParams());
    }
}
