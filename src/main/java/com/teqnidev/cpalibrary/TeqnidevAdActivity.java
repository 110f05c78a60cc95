/*
 * Displays the prepared house-ad view full screen. onCreate moves AdGlobals.currentAdView into
 * this activity, applies the orientation from AdGlobals.currentAd and shows the close button after
 * closeDelay seconds, so both globals must be set before the activity starts. The screen ends from
 * the close button or from a local broadcast, and every finish reports to AdGlobals.closeListener.
 */
package com.teqnidev.cpalibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.teqnidev.freeappdiscounts.pro.R;

import unnamed.AdGlobals;
import unnamed.AppConfig;
import unnamed.Orientation;

/**
 * Shows the house ad that InterstitialAd2 prepared in AdGlobals. The close button appears once the
 * ad's close delay has passed; finishing asks for the next ad.
 */
public class TeqnidevAdActivity extends Activity {
    /**
     * Any local broadcast with the action registered in onCreate finishes the screen, so other
     * code can close the ad without holding a reference to this activity.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View adView = AdGlobals.currentAdView;
        // A view can have only one parent, so the ad view is detached from any earlier screen
        // before it becomes this activity's content.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        setContentView(adView);

        final AppConfig ad = AdGlobals.currentAd;
        // PORTRAIT and LANDSCAPE lock the screen, and any other value leaves the orientation
        // unspecified.
        setRequestedOrientation(ad.orientation == Orientation.PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ad.orientation == Orientation.LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        final View close = adView.findViewById(R.id.interstitial_ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // closeDelay is in seconds, so a delay of 2 posts the reveal 2000 ms later. Until then the
        // button keeps the visibility the ad view gave it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, (long) (ad.closeDelay * 1000));

        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter("com.teqnidev.cpalibrary.Constants.BROADCAST_EVENT"));
    }

    @Override
    public void finish() {
        super.finish();
        // The listener runs after the activity is marked as finishing, on every call of finish,
        // whether from the button or the broadcast.
        AdGlobals.closeListener.onClosed();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate, so a later broadcast can't reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
