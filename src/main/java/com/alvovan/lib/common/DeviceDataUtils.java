package com.alvovan.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifies the device to the server: its id and the User-Agent of the app's requests.
 */
public class DeviceDataUtils {

    private static final String DEVICE_ID_KEY = "device_unique_identifier";

    /**
     * @return the device's Settings.Secure.ANDROID_ID, or, where the device has none, a random id
     * made once and kept in the app's preferences
     */
    public static String getDeviceUniqueIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    /**
     * @return "package/version (Linux; Android release; model Build/id)"
     */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                version = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + " Build/" + Build.ID + ")";
    }
}
