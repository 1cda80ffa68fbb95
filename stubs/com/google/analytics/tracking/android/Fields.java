/*
 * Stand-in for the Google Analytics field names (SDK v3 API): the Measurement Protocol parameter
 * keys that the app code uses.
 */
package com.google.analytics.tracking.android;

public class Fields {

    public static final String SCREEN_NAME = "&cd";
    public static final String CAMPAIGN_SOURCE = "&cs";
    public static final String CAMPAIGN_MEDIUM = "&cm";
}
