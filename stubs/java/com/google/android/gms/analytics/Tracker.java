// Stand-in for Google Play services' analytics Tracker: without Play services no hit leaves the device; each is logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final String mTrackingId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Unlike the real Tracker, which hands the hit on for Google Analytics, this one only logs it
     * and sends nothing.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        if (mAdvertisingIdCollection) {
            hit.put("&ate", "1");
        }
        Log.v(TAG, "Hit not sent (Google Play services missing): " + hit);
    }
}
