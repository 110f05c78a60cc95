/*
 * Owns one InterstitialAd2 built on the application context and drives its load cycle. Setup
 * installs a global close listener that asks for a new ad 25 s after a close or a refused show,
 * then makes the first request right away. showInterstitial forwards to showAd only when an ad has
 * loaded.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialManager {

    private final String tag = "Ads_TeqnidevAdManager";
    /**
     * Created once in the constructor. Later setContext calls do not rebuild it, so it keeps its
     * first context.
     */
    InterstitialAd2 interstitial;
    public AdMobManager listener;
    private Context appContext;

    public InterstitialManager(Context context, AdMobManager listener) {
        DebugLog.log(tag, "TeqnidevAdManager: Initialization");

        this.setContext(context);
        this.listener = listener;
        this.setupInterstitial();
    }

    public final void setContext(Context context) {
        // Only the application context is kept, never an Activity. This is also why
        // InterstitialAd2 adds FLAG_ACTIVITY_NEW_TASK when it starts activities.
        this.appContext = context.getApplicationContext();
    }

    private void setupInterstitial() {
        DebugLog.log(tag, "setupInterstitial()");
        interstitial = new InterstitialAd2(
                this.appContext.getApplicationContext());

        // The listener is static, so building a second manager redirects every close to that
        // newest one.
        AdGlobals.closeListener = new AdCloseListener() {
            @Override
            public void onClosed() {
                requestAd(false);
            }
        };
        requestAd(true);
    }

    /**
     * Posts to the main Looper, so the Handler in scheduleReload has a Looper to bind to.
     * Resetting requestCount gives a fresh budget of 4 requests. A loaded ad is never replaced.
     */
    final void requestAd(boolean immediate) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (interstitial != null && !interstitial.adLoaded) {
                    DebugLog.log(tag, "requestNewInterstitial()");
                    DebugLog.log("Ads_TeqnidevAd", "load()");
                    interstitial.requestCount = 0;
                    interstitial.reload();
                }
            }
        };
        if (immediate) {
            handler.post(runnable);
        } else {
            // After a close, the next load waits 25 s so a new request does not start as soon as
            // the ad goes away.
            handler.postDelayed(runnable, (25 * 1000));
        }
    }

    public final boolean showInterstitial() {
        boolean result;
        // Checks adLoaded here so showAd's close-listener path runs only when showAd is called
        // directly.
        if (interstitial != null && interstitial.adLoaded) {
            DebugLog.log(tag, "showInterstitial: Success");
            result = interstitial.showAd();
        } else {
            DebugLog.log(tag, "showInterstitial: FAILED");
            result = false;
        }
        return result;
    }
}
