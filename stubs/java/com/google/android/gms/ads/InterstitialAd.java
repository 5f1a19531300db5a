// Stand-in for Google Mobile Ads' InterstitialAd: it never loads, so isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.purchase.InAppPurchaseListener;

public final class InterstitialAd {

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    /** No request ever reaches an ad server, so the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /** No ad is ever shown, so no in-app purchase is ever offered to the listener. */
    public void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
    }

    public void loadAd(AdRequest adRequest) {
        AdRequest.reportLoadFailed(() -> mAdListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Like the real ad when not loaded: shows nothing. */
    public void show() {
    }
}
