// Stand-in for the Flurry Analytics SDK's FlurryAgent: events go to android.util.Log instead of Flurry's servers.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean msLogEnabled;
    private static String msApiKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean logEnabled) {
        msLogEnabled = logEnabled;
    }

    public static void init(Context context, String apiKey) {
        msApiKey = apiKey;
        log("init " + apiKey + " for " + context.getPackageName());
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        log((timed ? "timed event start " : "event ") + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        log("timed event end " + eventId);
    }

    public static void onPageView() {
        log("page view");
    }

    private static void log(String message) {
        // Unlike Flurry, where setLogEnabled only switches console output, this stub drops every
        // event while the flag is false, which is its default.
        if (msLogEnabled) {
            Log.i(TAG, (msApiKey != null ? msApiKey + ": " : "") + message);
        }
    }
}
