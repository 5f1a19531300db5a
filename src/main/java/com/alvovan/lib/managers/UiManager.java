/*
 * Handles shared UI actions: onboarding guides, the save-game dialog, web view dialogs and a local
 * profile-refresh broadcast. init creates the singleton and opens the same private preferences
 * file that SharedPrefManager uses. showGuide decides from per-guide flags in that file whether a
 * guide should appear, then openGuide posts the GuideActivity launch on a Handler that showGuide
 * creates, so openGuide depends on showGuide having set it. The other methods each take the
 * activity to act on.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.IOnDetachListener;
import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.GuideType;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.ConnectionManager;
import com.viewpagerindicator.GuideActivity;

public class UiManager {

    public static final String IS_WELCOME_GUIDE_OPENED = "isWelcomeGuideOpened";
    public static final String IS_ARTIST_GUIDE_OPENED = "isArtistGuideOpened";
    private static UiManager msInstance;
    private static SharedPreferences msPrefs;

    private Handler mHandler;
    private Context mContext;

    private UiManager(Context context) {
        mContext = context;
    }

    public static UiManager init(Context context) {
        if (msInstance == null) {
            msInstance = new UiManager(context);
            msPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }

        return msInstance;

    }

    public static UiManager getInstance() {
        return msInstance;
    }

    public void showGuide(final Context context, final GuideType guideType, boolean isForceOpen) {
        // Made anew on each call and bound to the calling thread's Looper, so showGuide must run
        // on a thread that has one; the launch is posted back to that thread.
        mHandler = new Handler();

        // A forced open leaves the stored flags untouched.
        if (isForceOpen) {
            openGuide(context, guideType, isForceOpen);
        } else {

            switch (guideType) {
                case TYPE_WELCOME:
                    // Example: a first call with the flag false posts the launch and writes true,
                    // and any later non-forced call finds true and does nothing. The flag is
                    // written when the launch is posted, not when GuideActivity starts.
                    boolean isWelcomeGuideOpened = msPrefs.getBoolean(IS_WELCOME_GUIDE_OPENED, false);
                    if (!isWelcomeGuideOpened) {
                        openGuide(context, guideType, isForceOpen);
                        msPrefs.edit().putBoolean(IS_WELCOME_GUIDE_OPENED, true).commit();
                    }
                    break;
                case TYPE_ARTIST:
                    boolean isArtistGuideOpenedBefore = msPrefs.getBoolean(IS_ARTIST_GUIDE_OPENED, false);
                    if (!isArtistGuideOpenedBefore) {
                        openGuide(context, guideType, isForceOpen);
                        msPrefs.edit().putBoolean(IS_ARTIST_GUIDE_OPENED, true).commit();
                    }
                    break;
                // Other guide types open only when forced.
                default:
                    break;
            }
        }
    }

    private void openGuide(final Context context, final GuideType guideType, boolean isForceOpen) {

        // Automatic guides wait 1500 ms; forced opens have no delay.
        int delay = 1500;
        if (isForceOpen) {
            delay = 0;
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(context, GuideActivity.class);
                // The guide type travels as a Serializable enum extra.
                intent.putExtra("guideType", guideType);
                context.startActivity(intent);
            }
        }, delay);
    }


    /**
     * The checks run in order. With no connection it shows a toast. If publish options are not
     * loaded, it shows a toast and starts loading them, so a later call can go on. Only a
     * logged-in user then gets the dialog; otherwise nothing happens. activityContext must be a
     * FragmentActivity for the cast.
     */
    public void showSaveGamePopup(Activity activityContext, ViewGroup rootView, final Game currentGame) {
        Typeface.createFromAsset(activityContext.getAssets(), "font.ttf");

        if (!ConnectionManager.isConnectedToInternet(activityContext)) {
            Toast.makeText(activityContext, activityContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else if (!UploadCenter.getInstance().isPublishOptionsLoaded()) {
            Toast.makeText(activityContext, activityContext.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            UploadCenter.getInstance().loadPublishOptions(activityContext);
        } else if (LoginManager.getInstance().isLoggedIn()) {
            SaveGameDialog saveGameDialog = SaveGameDialog.newInstance(MutableGame.gameWithGame(currentGame));
            saveGameDialog.show(((FragmentActivity) activityContext).getSupportFragmentManager(), "SaveGameDialog");
        }

    }

    public void openWebviewDialog(FragmentActivity context, String address, IOnDetachListener iOnDetachListener) {

        final WebViewDialog webviewDialog = buildWebViewDialog(context, address);
        // The listener is attached before show, and the platform fragment manager is used.
        webviewDialog.setDetachListener(iOnDetachListener);
        webviewDialog.show(context.getFragmentManager(), "webviewDialog");

    }

    @NonNull
    public WebViewDialog buildWebViewDialog(FragmentActivity context, String address) {
        WebViewDialog webviewDialog = new WebViewDialog();

        Bundle bundle = new Bundle();
        // The URL is passed in the arguments bundle under the key urlAddress.
        bundle.putString("urlAddress", address);

        webviewDialog.setArguments(bundle);
        return webviewDialog;
    }

    public void openWebviewDialog(FragmentActivity context, String address) {

        // Does nothing when context is null.
        if (context != null) {
            WebViewDialog webviewDialog = buildWebViewDialog(context, address);

            webviewDialog.show(context.getFragmentManager(), "webviewDialog");
        }
    }

    public void sendRefreshProfileFragmentBroadcast(Activity activity) {

        Intent i = new Intent("refreshProfile");
        // Only receivers registered with LocalBroadcastManager in this process for the action
        // refreshProfile get this broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }

}
