package com.alvovan.lib.adverts;

import android.app.Activity;

/**
 * Interstitial ads of the activity. No ad service is reachable here, so no interstitial is ever cached or shown:
 * asking for one tells the listener at once that it was closed, and the activity's lifecycle needs nothing forwarded.
 */
public class ChartboostManager {

    public interface IOnCharboostInterstitialAdClosedListener {
        void handleCloseEvent();
    }

    private final Activity mActivity;
    private IOnCharboostInterstitialAdClosedListener mAdClosedListener;

    public ChartboostManager(Activity activity) {
        mActivity = activity;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        mAdClosedListener = null;
    }

    /** @return true when an ad view consumed the back press; none is ever shown. */
    public boolean onBackPressed() {
        return isAnyViewVisible();
    }

    public boolean isAnyViewVisible() {
        return false;
    }

    /** Nothing to cache without an ad service. */
    public void preloadInterstitialAd() {
    }

    public boolean hasLocationLeaderBoard() {
        return false;
    }

    public void setAdClosedListener(IOnCharboostInterstitialAdClosedListener adClosedListener) {
        mAdClosedListener = adClosedListener;
    }

    public void showChartboostInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleCloseEvent();
            }
        });
    }

    /** An interstitial was closed: tell the listener once. */
    public void handleCloseEvent() {
        IOnCharboostInterstitialAdClosedListener listener = mAdClosedListener;
        mAdClosedListener = null;
        if (listener != null) {
            listener.handleCloseEvent();
        }
    }
}
