// Stand-in for AdMob's InterstitialAd: loading always succeeds; showing logs the ad unit and the
// request's keywords and location under the tag "AdMob", then reports the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private AdRequest loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = request;
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public void show() {
        if (loaded == null) {
            return;
        }
        Log.i("AdMob", "interstitial " + adUnitId + " " + loaded.describe());
        loaded = null;
        // Here the ad counts as closed at once, whereas AdMob reports it only after the user
        // dismisses the ad.
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
