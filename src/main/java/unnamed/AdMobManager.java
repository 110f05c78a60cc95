/*
 * Holds the AdMob targeting settings and the ad objects built from them. reload builds one
 * AdRequest from the selected location and keyword, loads both interstitials with it and reloads
 * or creates every banner slot. The show methods then display whatever has loaded, subject to the
 * enabled flags, the rolled chances and the interval. context must be set before reload or
 * loadBanners, because both build ad objects with it.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Loads and shows the AdMob ads with the settings that AdManager.ConfigListener applies from the ad
 * config.
 */
public final class AdMobManager {
    private final String tag = "Ads_AdMobManager";
    // Placeholder ad unit ids.
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    private static final String VIDEO_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    private static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";
    private static final Random RANDOM = new Random();

    Context context;
    /**
     * Milliseconds to wait before retrying a failed interstitial load.
     */
    long retryDelay = 30000;
    /**
     * Milliseconds that must pass between two shown interstitials.
     */
    long showInterstitialInterval = 60000;
    boolean interstitialEnabled;
    double videoProbability;
    boolean rewardedEnabled;
    double rewardedProbability;
    boolean locationEnabled;
    double locationProbability;
    /**
     * Keyed by name; each value is a latitude and longitude pair, which reload reads from
     * selectedLocation.
     */
    HashMap<String, Pair<Double, Double>> locations;
    boolean keywordsEnabled;
    double keywordProbability;
    /**
     * Maps each keyword to its bid; pickKeyword weights its choice by these bids.
     */
    Map<String, Double> keywordBids;
    /**
     * Never written in this class. reload adds the location or keyword only when the matching flag
     * is true.
     */
    boolean locationRolled;
    boolean keywordRolled;
    Map.Entry selectedLocation;
    String selectedKeyword;

    /**
     * Banner slots by name; a slot's AdView stays null until loadBanners creates it.
     */
    final HashMap<String, BannerSlot> banners = new HashMap<>();
    private AdRequest request = new AdRequest.Builder().build();
    private InterstitialAd interstitial;
    private InterstitialAd videoInterstitial;
    /**
     * Starts at 0, so the first show passes the interval check on any real clock.
     */
    private long lastShownTime;

    /**
     * True with probability p: 0 never, 1 always.
     */
    static boolean rollChance(double p) {
        return RANDOM.nextDouble() < p;
    }

    /**
     * One key of keywordBids, with chances in proportion to its bid; null when there is none.
     */
    final String pickKeyword() {
        if (keywordBids == null) {
            return null;
        }
        double total = 0;
        for (double bid : keywordBids.values()) {
            total += bid;
        }
        double roll = RANDOM.nextDouble() * total;
        // Worked example: bids of 0.0 for "never" and 0.5 for "always" give a total of 0.5 and a
        // roll below 0.5. Subtracting 0 leaves the roll at or above 0, so "never" is skipped, and
        // subtracting 0.5 makes it negative, so "always" is returned. A bid of 0 is never chosen.
        for (Map.Entry<String, Double> entry : keywordBids.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) {
                return entry.getKey();
            }
        }
        // Reached with an empty map or when every bid is 0: a total of 0 makes the roll 0, and no
        // subtraction takes it below 0.
        return null;
    }

    /**
     * The request carries the selected location and keyword only when each is enabled and its
     * roll came up.
     */
    final void reload() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        if (locationEnabled && locationRolled && selectedLocation != null) {
            final Pair coordinates = (Pair) selectedLocation.getValue();
            final Location location = new Location("");
            location.setLatitude((Double) coordinates.first);
            location.setLongitude((Double) coordinates.second);
            builder.setLocation(location);
        }
        if (keywordsEnabled && keywordRolled && selectedKeyword != null) {
            builder.addKeyword(selectedKeyword);
        }
        // The new request replaces the old one for every later load, including retries that
        // listeners have already scheduled, because they read this field when they run.
        request = builder.build();
        DebugLog.log(tag, "reload: location [" + selectedLocation + "] keyword [" + selectedKeyword + "]");

        interstitial = load(interstitial, INTERSTITIAL_UNIT_ID);
        videoInterstitial = load(videoInterstitial, VIDEO_UNIT_ID);
        // Existing banner views reload here, and loadBanners afterwards loads only new slots, so
        // each slot gets one load per reload. If loadBanners ran first, its new views would be
        // loaded twice.
        for (BannerSlot slot : banners.values()) {
            if (slot.adView != null) {
                slot.adView.loadAd(request);
            }
        }
        loadBanners();
    }

    /**
     * Creates the interstitial on first use. A failed load is tried again after retryDelay, and a
     * closed ad loads the next one.
     */
    private InterstitialAd load(InterstitialAd ad, String adUnitId) {
        // The listener is attached only when the ad is first created; later calls reuse the ad and
        // just load it again.
        if (ad == null) {
            final InterstitialAd newAd = new InterstitialAd(context);
            newAd.setAdUnitId(adUnitId);
            newAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DebugLog.log(tag, "onAdFailedToLoad: [" + errorCode + "]");
                    // Each failure schedules one retry on the main looper after retryDelay, using
                    // the request current at that time.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newAd.loadAd(request);
                        }
                    }, retryDelay);
                }

                @Override
                public void onAdClosed() {
                    // Loads the next ad as soon as this one closes, so a later show can find it
                    // ready.
                    newAd.loadAd(request);
                }
            });
            ad = newAd;
        }
        ad.loadAd(request);
        return ad;
    }

    /**
     * Each slot without an AdView gets one of its size, placed in its parent.
     */
    final void loadBanners() {
        for (BannerSlot slot : banners.values()) {
            if (slot.adView == null) {
                slot.adView = new AdView(context);
                slot.adView.setAdSize(slot.adSize);
                slot.adView.setAdUnitId(BANNER_UNIT_ID);
                slot.parent.addView(slot.adView);
                slot.adView.loadAd(request);
            }
        }
    }

    /**
     * Shows the loaded interstitial when enabled and at least showInterstitialInterval has passed
     * since the last one shown.
     */
    final boolean showInterstitial() {
        final long now = System.currentTimeMillis();
        if (interstitialEnabled && interstitial != null && interstitial.isLoaded()
                && now - lastShownTime >= showInterstitialInterval) {
            DebugLog.log(tag, "showInterstitial");
            // The time is recorded before showing, so with an interval of 60000 two calls in a row
            // show one ad.
            lastShownTime = now;
            interstitial.show();
            return true;
        }
        return false;
    }

    final boolean showRandomInterstitial() {
        // The chance is rolled first, and a failed roll returns false without attempting a show.
        // With videoProbability 0 this method always returns false.
        return rollChance(videoProbability) && showInterstitial();
    }

    final void showVideoInterstitial() {
        // The rewarded chance is rolled only once the ad is known to be loaded. Unlike
        // showInterstitial, this method reports nothing to its caller.
        if (rewardedEnabled && videoInterstitial != null && videoInterstitial.isLoaded()
                && rollChance(rewardedProbability)) {
            DebugLog.log(tag, "showVideoInterstitial");
            videoInterstitial.show();
        }
    }

    /**
     * An inner class holding one banner placement; loadBanners adds its adView to parent.
     */
    final class BannerSlot {
        String name;
        AdSize adSize;
        ViewGroup parent;
        AdView adView;
    }
}
