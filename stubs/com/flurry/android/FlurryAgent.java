/*
 * Stand-in for the Flurry analytics service. Nothing is sent anywhere: sessions and events are
 * only written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "Flurry stand-in";
    private static boolean logEvents;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + apiKey + " for " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session for " + context.getClass().getName());
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void logEvent(String event) {
        if (logEvents) {
            Log.d(TAG, "event " + event);
        }
    }
}
