/*
 * Provides an init entry point whose body does no work.
 */
package app.net;

import android.content.Context;

public class StartupHelper {

    public static void init(Context context) {}
}
