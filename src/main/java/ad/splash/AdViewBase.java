/*
 * Holds one ad's data and a weak reference to its activity, builds the ad's view lazily through
 * the subclass's initView, and reports clicks through EventReporter. getAdView returns whatever
 * initView left in view, so it is null if initView never assigns it.
 */
package ad.splash;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ad.event.EventReporter;
import sdk.dsp.core.ad.model.AdData;

import java.lang.ref.WeakReference;

/**
 * Base of the SDK's ad views: builds the view on first use and reports clicks.
 */
public abstract class AdViewBase implements View.OnClickListener {
    public AdData adData;
    public View view;
    public WeakReference<Activity> activityRef;

    public AdViewBase(AdData adData, WeakReference<Activity> activityRef) {
        this.adData = adData;
        this.activityRef = activityRef;
    }

    public abstract void initView(Context context);

    public abstract void onResponse(String html);

    /**
     * Builds the view with the activity the first time.
     */
    public View getAdView() {
        if (view == null) {
            // activityRef.get() is null once the activity has been collected, and initView then
            // receives null. While view stays null, every call tries initView again.
            initView(activityRef.get());
        }
        return view;
    }

    public void handleAdClick() {
        EventReporter.reportEvent(adData, EventReporter.CLICK);
    }
}
