package com.alvovan.lib.listeners;

/**
 * Callbacks of InAppPurchaseManager when a purchase went through.
 */
public interface InAppPurchaseListener {
    /**
     * One callback per kind of purchase; failures are not reported here.
     */
    void onSuccefullyRemovedAvd();

    void onSuccefullyPurchasedPremiumGame();
}
