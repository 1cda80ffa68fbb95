/*
 * Stand-in for the Google Analytics service (SDK v3 API). Nothing is sent anywhere: the trackers
 * it hands out only write what they are given to the Android log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        // A new Tracker is made on each call, whereas the SDK reuses one per tracking id.
        return new Tracker(trackingId);
    }
}
