// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): a hit is only logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "hit not sent (" + mTrackingId + "): " + params);
    }
}
