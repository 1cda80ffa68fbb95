/*
 * Sends screen views and events to Google Analytics and Flurry through static state shared by all
 * callers. initGaTracker must run first, because getGATracker returns the static tracker as it is
 * and onStart, onStop and logEvent all use it. onStart begins a Flurry session when the API level
 * allows it and names the current screen; for "Connection List" it also sends referrer data from
 * the launching intent's URI and stores its campaign source. onStop clears the screen name, sends
 * one more app view and ends the Flurry session. Free or pro keys are chosen by the ending of the
 * package name.
 */
package com.ralrolor.core.analytics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.ralrolor.core.utils.DataDelegate;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

public class UniversalTracker {

    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    private static final String GA_PROPERTY_ID_FREE = "GA_PROPERTY_ID_FREE_PLACEHOLDER";
    private static final String GA_PROPERTY_ID_PRO = "GA_PROPERTY_ID_PRO_PLACEHOLDER";
    private static final String FLURRY_API_KEY_FREE = "FLURRY_API_KEY_FREE_PLACEHOLDER";
    private static final String FLURRY_API_KEY_PRO = "FLURRY_API_KEY_PRO_PLACEHOLDER";
    private static final String GA_PROPERTY_DUMMY = "GA_PROPERTY_DUMMY_PLACEHOLDER";
    private static Tracker gaTracker;
    /**
     * Set on each onStart from the API level and read by onStop and logEvent, so events logged
     * before any onStart skip Flurry.
     */
    private static boolean isFlurryAvailable = false;

    public static void initGaTracker(Context context) {
        gaTracker = generateTracker(context);
    }

    public static void onStart(Activity activity, String screenLabel) {
        // init Flurry Analytics
        isFlurryAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
        if (isFlurryAvailable) {
            FlurryAgent.onStartSession(activity, getFlurryApiKey(activity));
            FlurryAgent.setLogEvents(true);
        }

        // init Google Analytics
        getGATracker().set(Fields.SCREEN_NAME, screenLabel);

        // Only this exact, case-sensitive label triggers referrer handling.
        if (screenLabel.equals("Connection List")) {
            Uri uri = activity.getIntent().getData();

            MapBuilder mapBuilder = MapBuilder.createAppView();
            // A null URI yields an empty map, so a plain app view is sent.
            mapBuilder.setAll(getReferrerMapFromUri(uri));
            getGATracker().send(mapBuilder.build());

            SharedPreferences prefs = activity.getSharedPreferences("PREFERENCES_STORAGE", Activity.MODE_PRIVATE);
            if (uri != null) {
                // Only a non-empty source is stored, so an earlier "install-source" value stays
                // when a new URI lacks one.
                String installSource = uri.getQueryParameter(Fields.CAMPAIGN_SOURCE);
                if (installSource != null && !"".equals(installSource)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("install-source", installSource);
                    editor.commit();
                }
            }
        }
    }

    public static void onStop(Activity activity) {
        getGATracker().set(Fields.SCREEN_NAME, null);
        getGATracker().send(MapBuilder.createAppView().build());

        // stop Flurry Analytics
        if (isFlurryAvailable) {
            FlurryAgent.onEndSession(activity);
        }
    }

    /**
     * The event goes to Google Analytics with no value and to Flurry as one string, e.g.
     * ("Billing", "Open/Tap", "GO PRO Button") becomes "[Billing] Open/Tap: GO PRO Button".
     */
    public static void logEvent(String category, String action, String event) {
        // track Google Analytics event
        getGATracker().send(
                MapBuilder.
                        createEvent(category, action, event, null)
                        .build()
        );

        // track Flurry Analytics event
        if (isFlurryAvailable) {
            FlurryAgent.logEvent("[" + category + "] " + action + ": " + event);
        }
    }

    public static Tracker getGATracker() {
        return gaTracker;
    }

    /**
     * A utm_source parameter makes the whole URL parse as campaign parameters. Otherwise a URI
     * with an authority is recorded as medium "referral" with that authority as source, and a URI
     * with neither gives an empty map.
     */
    private static Map<String, String> getReferrerMapFromUri(Uri uri) {
        MapBuilder paramMap = new MapBuilder();

        // If no data, return empty map.
        if (uri == null) {
            return paramMap.build();
        }

        if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
            // If a standard campaign, set as campaign params as usual.
            paramMap.setCampaignParamsFromUrl(uri.toString());
        } else if (uri.getAuthority() != null) {
            // Otherwise, if a non-empty referrer, set as a referrer and capture as
            // campaign.
            paramMap.set(Fields.CAMPAIGN_MEDIUM, "referral");
            paramMap.set(Fields.CAMPAIGN_SOURCE, uri.getAuthority());

        }

        return paramMap.build();
    }

    private static String getFlurryApiKey(Context context) {
        // set default/FREE one
        String apiKey = FLURRY_API_KEY_FREE;

        // Any package name ending in "pro" selects the pro key; every other name keeps the free
        // key.
        if (context.getPackageName().endsWith("pro")) {
            apiKey = FLURRY_API_KEY_PRO;
        }

        return apiKey;
    }

    private static String getGAApiKey(Context context) {
        String apiKey = GA_PROPERTY_ID_FREE;

        if (context.getPackageName().endsWith("pro")) {
            apiKey = GA_PROPERTY_ID_PRO;
        }

        return apiKey;
    }

    /**
     * Starts from the free or pro property. If any device account name matches one of the listed
     * names, it sets DataDelegate.testAccount and switches to the dummy property, stopping at the
     * first match.
     */
    private static Tracker generateTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        String propertyID = getGAApiKey(context);

        // test accounts report to a separate property
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        // A null or empty account array leaves the property chosen from the package name.
        if (accounts != null && accounts.length != 0) {
            for (Account account : accounts) {
                if (account.name.equals("tester1@mail.example") ||
                    account.name.equals("tester2@mail.example") ||
                    account.name.equals("tester3@mail.example")) {
                    DataDelegate.testAccount = true;
                    propertyID = GA_PROPERTY_DUMMY;
                    break;
                }
            }
        }

        return analytics.getTracker(propertyID);
    }

}
