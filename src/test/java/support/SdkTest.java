/*
 * Base for Robolectric tests that run the SDK against an in-process AdServer. Before each test it
 * gives the device an Android id, clears DeviceInfo's cached value, starts the server, makes
 * HttpsURLConnection trust its TLS context and sends HTTPS through its proxy port. After each test
 * it stops the server. Subclasses call startSdk and then read what arrived with requests(path);
 * waitFor pumps the main looper until an answer lands, and settle leaves time for calls that
 * should not come.
 */
package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import app.config.AppConfig;
import app.init.DspInitializer;
import app.net.DeviceInfo;

import adserver.AdServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app under Robolectric whose JVM reaches the SDK's API host through the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected Application app;
    protected AdServer server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new device each test: it has an Android id (a device's Settings.System hands on to
        // Settings.Secure for it; Robolectric keeps the two apart), and the SDK has read nothing yet.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        DeviceInfo.INSTANCE.deviceInfo = null;
        // Port 0 lets the OS pick a free port.
        server = new AdServer(0);
        // The server's certificate is self-signed, so without this factory the SDK's handshakes
        // would fail.
        HttpsURLConnection.setDefaultSSLSocketFactory(AdServer.tls().getSocketFactory());
        useProxy(server.proxyPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The SDK's hosts are reached over HTTPS through this proxy port alone. */
    protected static void useProxy(int port) {
        // These are JVM-wide properties that outlive a test, which is why every setup sets them
        // again.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** A port on this machine that nothing listens on. */
    protected static int closedPort() throws IOException {
        // The socket closes on leaving the try, so the port is free when returned; passing it to
        // useProxy makes HTTPS connections fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the SDK as a host app does and waits for its init answer. */
    protected void startSdk() {
        // Clearing the static token keeps one from an earlier test from carrying over.
        AppConfig.token = null;
        DspInitializer.getInstance().init(app, "key1", "2.0", "9001");
        waitFor(() -> !DspInitializer.getInstance().requesting);
    }

    protected List<AdServer.Request> requests(String path) {
        // The stream reads the list's copy-on-write snapshot, so requests arriving meanwhile don't
        // disturb it.
        return server.requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper so main-thread callbacks fire; the sleep
            // gives the network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Gives requests that should not come the time to arrive. */
    protected static void settle() {
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }
}
