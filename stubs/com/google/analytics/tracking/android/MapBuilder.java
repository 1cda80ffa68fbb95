/*
 * Stand-in for the Google Analytics hit builder (SDK v3 API). It builds the parameter map of a hit
 * (Measurement Protocol keys) for the Tracker stand-in, which only logs it.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private static final String[][] CAMPAIGN_PARAMS = {
            {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
            {"utm_term", "&ck"}, {"utm_content", "&cc"}};

    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
                                               Double tax, Double shipping, String currencyCode) {
        return new MapBuilder().set("&t", "transaction").set("&ti", transactionId)
                .set("&ta", affiliation).set("&tr", String.valueOf(revenue))
                .set("&tt", String.valueOf(tax)).set("&ts", String.valueOf(shipping))
                .set("&cu", currencyCode);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        Double price, Long quantity, String currencyCode) {
        return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name)
                .set("&ic", sku).set("&iv", category).set("&ip", String.valueOf(price))
                .set("&iq", String.valueOf(quantity)).set("&cu", currencyCode);
    }

    /** A null value leaves the key out. */
    public MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        if (params != null) {
            map.putAll(params);
        }
        return this;
    }

    /** Copies the utm_* campaign parameters of the URL into their hit keys. */
    public MapBuilder setCampaignParamsFromUrl(String url) {
        Uri uri = Uri.parse(url);
        for (String[] param : CAMPAIGN_PARAMS) {
            set(param[1], uri.getQueryParameter(param[0]));
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
