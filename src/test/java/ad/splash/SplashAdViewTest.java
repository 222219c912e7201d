/*
 * Drives SplashAdView on a Robolectric activity with a listener proxy that records calls. The
 * tests move the main looper's clock forward by hand. They check that showing the ad replaces the
 * container's content, that the five-second skip countdown runs, and what a time-over, an image
 * tap, the dismiss button and skip each report to the listener and to the events endpoint.
 */
package ad.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import ad.event.EventReporter;
import app.net.ApiUrls;

import adserver.AdServer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import sdk.dsp.core.ad.model.AdData;
import sdk.dsp.core.listener.SplashAdListener;
import support.SdkTest;

public class SplashAdViewTest extends SdkTest {
    /**
     * Names of listener methods in call order; the proxy's handler appends each one.
     */
    private final List<String> calls = new ArrayList<>();
    private final AdData adData = new AdData();
    private FrameLayout container;
    private SplashAdView ad;

    @Before
    public void showAd() {
        startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The extra child lets the tests see that show replaces existing content: afterwards the
        // container holds only the ad view.
        container.addView(new View(activity));
        activity.setContentView(container);

        adData.imageUrl = ApiUrls.BASE_URL + "/creative/splash.png";
        adData.showUrls = new String[] {ApiUrls.BASE_URL + "/track/show"};
        adData.clickUrls = new String[] {ApiUrls.BASE_URL + "/track/click"};
        SplashAdListener listener = (SplashAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SplashAdListener.class}, (proxy, method, args) -> calls.add(method.getName()));
        ad = new SplashAdView(adData, new WeakReference<>(activity), listener);
        // show runs during setup, so every test starts with onSplashAdShow already recorded.
        ad.show(container);
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward and runs every posted task that comes due, such as
        // countdown ticks and the delayed removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean reported(String event, String message) {
        // Matches an event POST by its event and message form fields.
        return requests(AdServer.EVENTS_PATH).stream()
                .anyMatch(r -> r.form.get("event").equals(event) && r.form.get("message").equals(message));
    }

    @Test
    public void showCountsDownAndTimesOver() {
        assertEquals(1, container.getChildCount());
        assertSame(ad.view, container.getChildAt(0));
        assertEquals(Arrays.asList("onSplashAdShow"), calls);
        assertTrue(ad.adImage.getBackground() instanceof ColorDrawable);
        assertNotNull(ad.skipButton.getBackground());
        assertTrue(ad.dismissButton.getText().length() > 0);
        assertNotNull(ad.dismissButton.getBackground());

        waitFor(() -> reported(EventReporter.SHOW, EventReporter.SHOW) && requests("/track/show").size() == 1
                && ad.adImage.getDrawable() instanceof BitmapDrawable);
        // The bitmap width proves the image from the test server was decoded and set, not just
        // requested.
        assertEquals(AdServer.IMAGE_SIZE, ((BitmapDrawable) ad.adImage.getDrawable()).getBitmap().getWidth());

        // One second in, the label shows four seconds left. At five seconds in total it drops the
        // count, and onSplashAdTimeOver fires.
        idleFor(1000);
        assertEquals("跳过 4s", ad.skipButton.getText().toString());
        idleFor(4000);
        assertEquals("跳过", ad.skipButton.getText().toString());
        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdTimeOver"), calls);
        // Time-over reports FINISH with message TickOver, but the view stays attached and
        // onSplashAdDismissed is not called.
        waitFor(() -> reported(EventReporter.FINISH, "TickOver"));
        assertSame(container, ad.view.getParent());
    }

    @Test
    public void imageClickReportsAndDismisses() {
        ad.adImage.performClick();

        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdClicked"), calls);
        waitFor(() -> reported(EventReporter.CLICK, EventReporter.CLICK) && requests("/track/click").size() == 1);
        // Removal after a click is delayed by 200 ms. At 199 ms the view is still attached; at 200
        // ms the container is empty.
        idleFor(199);
        assertSame(container, ad.view.getParent());
        idleFor(1);
        assertEquals(0, container.getChildCount());
        // Five more seconds show that no time-over follows a click. The list ends with
        // onSplashAdDismissed.
        idleFor(5000);
        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdClicked", "onSplashAdDismissed"), calls);
    }

    @Test
    public void disabledImageIgnoresTapsAndDismissButtonClicks() {
        // The flag is set after show, so the view must read it at tap time. The tap is ignored and
        // the countdown keeps running.
        adData.imageClickDisabled = true;
        ad.adImage.performClick();
        idleFor(1000);
        assertEquals("跳过 4s", ad.skipButton.getText().toString());
        assertEquals(Arrays.asList("onSplashAdShow"), calls);

        // The dismiss button still counts as a click. It pings the click URL, reports
        // onSplashAdClicked, and removes the view after 200 ms.
        ad.dismissButton.performClick();
        waitFor(() -> requests("/track/click").size() == 1);
        idleFor(200);
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdClicked", "onSplashAdDismissed"), calls);
    }

    @Test
    public void skipReportsCloseAndDismisses() {
        ad.skipButton.performClick();
        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdSkip"), calls);
        // Skip removes the view without the 200 ms delay, since idle() runs only tasks that are
        // already due.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ad.view.getParent());
        assertEquals(Arrays.asList("onSplashAdShow", "onSplashAdSkip", "onSplashAdDismissed"), calls);
        waitFor(() -> reported(EventReporter.CLOSE, "Skip"));
        settle();
        // Skip reports CLOSE with message Skip. It never reports a click event or pings the click
        // URL.
        assertEquals(0, requests("/track/click").size());
        assertTrue(requests(AdServer.EVENTS_PATH).stream().noneMatch(r -> r.form.get("event").equals(EventReporter.CLICK)));
    }
}
