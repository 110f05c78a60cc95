// Stand-in for AdMob's AdView: an empty banner view; loading logs the ad unit, the size and the
// request's keywords and location under the tag "AdMob".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * AdMob would fetch and display a banner here; this view stays empty.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdMob", "banner " + adUnitId + " " + adSize + " " + request.describe());
    }
}
