package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("StaticFieldLeak")
public final class AdGlobals {

    public static boolean debugMode;
    private static Tracker tracker;
    public static View currentAdView;
    public static AppConfig currentAd;
    public static AdCloseListener closeListener;

    /**
     * Lazily builds one shared tracker. It is synchronized so concurrent first calls cannot create
     * two. It uses the application context so the static field keeps no activity alive.
     */
    static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            tracker = analytics.newTracker("UA-00000000-0");
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(true);
            tracker.setUseSecure(true);
        }
        return tracker;
    }

    /**
     * The ad server's base URL, read at each use so that a run or a test can point the app at
     * another server with the system property adserver.url.
     */
    static String serverUrl() {
        return System.getProperty("adserver.url", "https://adserver.example");
    }

    static boolean isNotDebugMode() {
        return !debugMode;
    }
}
