/*
 * Callbacks for a splash ad's life: show comes first, then either a click or a skip followed by
 * dismissal, or a time-over.
 */
package sdk.dsp.core.listener;

/**
 * Implemented by the host app to follow a splash ad.
 */
public interface SplashAdListener {
    void onSplashAdShow();

    void onSplashAdTimeOver();

    void onSplashAdClicked();

    void onSplashAdSkip();

    void onSplashAdDismissed();
}
