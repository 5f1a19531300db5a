// Stand-in for the Crashlytics SDK: logs, keys and caught exceptions go to android.util.Log instead of Crashlytics.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
