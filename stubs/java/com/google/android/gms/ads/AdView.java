// Stand-in for Google Mobile Ads' banner AdView: a plain View that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("adSize".equals(attrs.getAttributeName(i))) {
                mAdSize = AdSize.fromName(attrs.getAttributeValue(i));
            }
        }
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Unlike the real AdView, no request is made: whichever listener is set when the posted task
     * runs gets onAdFailedToLoad with the network error code.
     */
    public void loadAd(AdRequest adRequest) {
        AdRequest.reportLoadFailed(() -> mAdListener);
    }
}
