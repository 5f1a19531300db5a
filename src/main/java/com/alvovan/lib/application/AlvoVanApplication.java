/*
 * Runs once when the process starts, before any activity: it writes the app's version name and
 * package name into ConnectionManager's static fields, then initializes each manager singleton
 * with the application context. Universal Image Loader gets a default configuration, and the
 * billing and analytics managers get keys from string resources.
 */
package com.alvovan.lib.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.PushManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The library's Application: fills the version / bundle id the server calls send and creates the managers' singletons.
 */
public class AlvoVanApplication extends Application {

    private static final String TAG = AlvoVanApplication.class.getSimpleName();

    public static boolean msIsFullVersion = false;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package info is missing, the error is logged and VERSION keeps its previous
            // value.
            ConnectionManager.VERSION = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info not found", e);
        }
        ConnectionManager.BUNDLE_ID = getPackageName();

        SharedPrefManager.init(this);
        RequestsQueueManager.init(this);
        LoginManager.init(this);
        RequestsManager.init(this);
        ContentManager.init(this);
        DeepLinksManager.init(this);
        UiManager.init(this);
        PushManager.init(this);
        ImageManager.init(this);
        // ImageLoader must be initialized before use, for example before StickerPackListAdapter
        // calls ImageLoader.getInstance().loadImage.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());
        InAppPurchaseManager.init(this, getString(R.string.in_app_billing_public_key));
        AnalyticsManager.init(this, getString(R.string.google_analytics_key), getString(R.string.flurry_key));
    }
}
