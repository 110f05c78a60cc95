/*
 * Owns the app's single AdManager and its Analytics tracker. onCreate wires the AdMob manager and
 * the house-ad InterstitialManager into the AdManager and then starts the config fetch. Activities
 * reach the manager through getAdManager.
 */
package com.teqnidev.freeappdiscounts.components;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import unnamed.AdManager;
import unnamed.AdMobManager;
import unnamed.AdServerManager;
import unnamed.InterstitialManager;

public final class FreeAppDiscountsApp extends Application {
    private static Tracker tracker;
    private AdManager adManager;

    /**
     * Builds the AdManager with its AdMob manager and the house-ad fallback, then fetches the ad
     * config, which AdManager.ConfigListener applies.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        adManager = new AdManager.Holder().manager;
        adManager.adMobManager = new AdMobManager();
        // The fallback manager is built with the AdMob manager, so that manager must be assigned
        // first.
        adManager.fallbackManager = new InterstitialManager(this, adManager.adMobManager);
        adManager.setContext(this);
        // The fetch comes last, so the listener applies the config to a fully wired manager.
        new AdServerManager(new AdManager.ConfigListener(adManager)).fetchConfig(this, false);
    }

    public static AdManager getAdManager(Context context) {
        // Works only while the application object is this class; for any other class the cast
        // throws.
        return ((FreeAppDiscountsApp) context.getApplicationContext()).adManager;
    }

    /**
     * The app's own tracker, built once on the application context.
     */
    public static synchronized Tracker getTracker(Context context) {
        // The method is synchronized, so concurrent first calls still build a single tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-1");
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(true);
            tracker.setUseSecure(true);
        }
        return tracker;
    }
}
