// Stand-in for the Immersion haptics SDK's com.immersion.content.Log: passes to android.util.Log.
package com.immersion.content;

public final class Log {

    private Log() {
    }

    public static int d(String tag, String message) {
        return android.util.Log.d(tag, message);
    }

    public static int e(String tag, String message) {
        return android.util.Log.e(tag, message);
    }
}
