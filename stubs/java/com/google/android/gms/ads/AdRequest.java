// Stand-in for Google Mobile Ads' AdRequest; no ad server is reachable here, so every load fails with a network error.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private static final Handler msMainHandler = new Handler(Looper.getMainLooper());

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }

    /** Reports the failed load, on the main thread, to the listener the ad has when the answer arrives. */
    static void reportLoadFailed(final Supplier<AdListener> adListener) {
        msMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener.get();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
