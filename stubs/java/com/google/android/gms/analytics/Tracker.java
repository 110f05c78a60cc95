// Stand-in for Google Analytics' Tracker: send logs the hit under the tag "GAv4" with the
// tracking id, so that a run can read what was sent. The settings only log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(TAG, trackingId + " autoActivityTracking " + enabled);
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.d(TAG, trackingId + " exceptionReporting " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(TAG, trackingId + " advertisingIdCollection " + enabled);
    }

    public void setUseSecure(boolean useSecure) {
        Log.d(TAG, trackingId + " useSecure " + useSecure);
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, trackingId + " " + params);
    }
}
