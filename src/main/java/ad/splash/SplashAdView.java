/*
 * Shows a splash ad that counts down five seconds and reports its lifecycle. initView inflates the
 * layout, loads the ad image from its URL and makes this view the click handler of the image, skip
 * and dismiss controls. show swaps the container's children for the ad view, notifies the
 * listener, starts the countdown and reports SHOW. countDownTimer is null until then and onClick
 * cancels it, so clicks must only arrive after show. A tap on the image or dismiss control counts
 * as an ad click, a tap on skip reports CLOSE, and all three end in removeAd.
 */
package ad.splash;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.sjm.sjmdsp.R;
import com.sjm.sjmdsp.view.NetImageView;

import ad.event.EventReporter;
import sdk.dsp.core.listener.SplashAdListener;
import sdk.dsp.core.ad.model.AdData;

import java.lang.ref.WeakReference;

public class SplashAdView extends AdViewBase {
    public NetImageView adImage;
    public TextView skipButton;
    public TextView dismissButton;
    public SplashAdListener listener;
    public CountDownTimer countDownTimer;

    public SplashAdView(AdData adData, WeakReference<Activity> activityRef, SplashAdListener listener) {
        super(adData, activityRef);
        this.listener = listener;
    }

    @Override
    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.sjm_dsp_ad_splash_view, null);

        adImage = view.findViewById(R.id.sjm_image_ad);
        adImage.setImageURL(adData.imageUrl);
        adImage.setOnClickListener(this);

        skipButton = view.findViewById(R.id.sjm_button_skip);
        skipButton.setOnClickListener(this);

        dismissButton = view.findViewById(R.id.sjm_button_dismiss);
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void onResponse(String html) {

    }

    public void show(ViewGroup viewGroup) {
        // Clearing the container first leaves the ad as its only child.
        viewGroup.removeAllViews();
        viewGroup.addView(getAdView());

        if (listener != null)  {
            listener.onSplashAdShow();
        }

        startCountdown();
        EventReporter.reportEvent(adData, EventReporter.SHOW);
    }

    public void startCountdown() {
        // Runs 5000 ms with a tick every 1000 ms; the label uses integer division, so 3200 ms left
        // reads 3s.
        countDownTimer = new CountDownTimer(5 * 1000, 1000) { // adjust the milli seconds here
            public void onTick(long millisUntilFinished) {
                skipButton.setText("跳过 " + (millisUntilFinished / 1000) + "s");
            }

            public void onFinish() {
                skipButton.setText("跳过");
                onTimeOver();
            }
        };
        countDownTimer.start();
    }

    /**
     * Reaching the end reports FINISH with the message TickOver but does not call removeAd, so the
     * ad view stays attached after this returns.
     */
    private void onTimeOver() {
        if (listener != null) {
            listener.onSplashAdTimeOver();
        }
        EventReporter.sendEvent(adData, EventReporter.FINISH, "TickOver");
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.sjm_image_ad) {
            // With imageClickDisabled set, image taps are ignored and the countdown keeps running.
            if (!adData.imageClickDisabled) {
                countDownTimer.cancel();
                handleAdClick();
                if (listener != null) {
                    listener.onSplashAdClicked();
                }
                removeAd(true);
            }
        }
        else if (viewId == R.id.sjm_button_dismiss) {
            // The dismiss control is handled as an ad click whatever imageClickDisabled holds.
            countDownTimer.cancel();
            handleAdClick();
            if (listener != null) {
                listener.onSplashAdClicked();
            }
            removeAd(true);
        }
        else if (viewId == R.id.sjm_button_skip) {
            countDownTimer.cancel();
            // A skip is reported as CLOSE, not CLICK, so no click tracking URLs are requested.
            EventReporter.sendEvent(adData, EventReporter.CLOSE, "Skip");
            if (listener != null) {
                listener.onSplashAdSkip();
            }
            removeAd(false);
        }
    }

    private void removeAd(boolean viaClick) {
        // After a click, removal waits 200 ms; after a skip it runs on the next message-loop pass.
        // onSplashAdDismissed fires either way, even if detaching throws. Taps while it waits are
        // not handled again.
        adImage.setOnClickListener(null);
        skipButton.setOnClickListener(null);
        dismissButton.setOnClickListener(null);
        // The runnable is posted to the view's message queue, so the removal and the dismissed
        // callback run on the UI thread.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (view != null) {
                        ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(view);
                        }
                    }
                } catch (Exception e) {
                }
                if (listener != null) {
                    listener.onSplashAdDismissed();
                }
            }
        }, viaClick ? 200 : 0);
    }

}
