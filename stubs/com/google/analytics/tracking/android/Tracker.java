/*
 * Stand-in for the Google Analytics tracker (SDK v3 API). It keeps the fields set on it and logs
 * every hit it is sent, together with those fields; nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics stand-in";
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        Log.d(TAG, trackingId + " set " + key + "=" + value);
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        Log.d(TAG, trackingId + " send " + hit);
    }
}
