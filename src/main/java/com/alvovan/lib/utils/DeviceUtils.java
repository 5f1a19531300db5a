package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class DeviceUtils {

    /**
     * @return true if the device has telephony and an app that takes an sms intent
     */
    public static boolean canSendSms(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        return intent.resolveActivity(pm) != null;
    }
}
