// Stand-in for Google Mobile Ads' in-app purchase listener of interstitials (the code only clears it).
package com.google.android.gms.ads.purchase;

public interface InAppPurchaseListener {
}
