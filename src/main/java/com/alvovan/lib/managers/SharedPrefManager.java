/*
 * Wraps one SharedPreferences file, named after the app's package and opened in private mode,
 * behind a static singleton that init must create before getInstance returns non-null. Each put
 * commits synchronously, and each get falls back to a fixed default.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    private static SharedPrefManager msInstance;
    private static SharedPreferences msPrefs;

    private SharedPrefManager() {

    }

    public static SharedPrefManager init(Context context) {
        if (msInstance == null) {
            msInstance = new SharedPrefManager();
            // Uses the same file name and mode that UiManager opens, so both share one store of
            // keys.
            msPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }

        return msInstance;

    }

    public static SharedPrefManager getInstance() {

        return msInstance;
    }

    public void putString(String key, String value) {
        msPrefs.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return msPrefs.getString(key, "");

    }

    public void putInt(String key, int value) {
        msPrefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        // Missing keys read as Integer.MIN_VALUE, and PushManager compares this value against the
        // installed versionCode.
        return msPrefs.getInt(key, Integer.MIN_VALUE);

    }

    public void putBoolean(String key, Boolean value) {
        msPrefs.edit().putBoolean(key, value).commit();

    }

    public Boolean getBoolean(String key) {
        return msPrefs.getBoolean(key, false);

    }

    /**
     * Tells a stored value apart from the defaults that the getters return.
     */
    public Boolean contains(String key) {
        return msPrefs.contains(key);

    }
}
