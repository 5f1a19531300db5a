/*
 * Runs in-app billing through IabHelper for one remove-ads product and for premium game products,
 * and records pro status in shared preferences. init creates the single instance, and getInstance
 * returns that instance or null before init. Each flow builds a new IabHelper and starts its
 * setup. The work continues only in the setup callback. The query path reads the remove-ads SKU
 * details, then reads owned purchases and writes IS_PRO. The two purchase paths dispose the old
 * helper first, then launch a purchase and notify every listener in the shared list when it
 * succeeds.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.InAppPurchaseListener;

import java.util.ArrayList;

public class InAppPurchaseManager {

    public static final String LOG_TAG = InAppPurchaseManager.class.getSimpleName();
    // Request code passed to the purchase flow
    public static final int REQUEST_CODE_VALUE = 10001;
    /**
     * SKU used both in the inventory queries and in the remove-ads purchase; that flow ignores a
     * successful result for any other SKU.
     */
    public static final String IN_APP_SKU_REMOVE_ADS = "sku_remove_ads";
    /**
     * Key used by the two private setup methods; the public setBillingHelperForAdvRemoving uses
     * the key given to init instead.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1t44fah50C8elqdLfaDLn8KiYXq108P/tktCQHNY2Wtv/K3Ns1og7bLncnWCjzGyCGk/eeurO3fBZK9KX5ijBoElSyxx6tWEqZl1mNBDgt4LoETF3n/0CD85TmeIh04AmMuwkE4n1r8w9opkTv7iaEG/YwV2MySy5iV1xXUNHPvYqfJmQEdLVZbWUUgUcy4BBziNsSH1qmtqKJuAQXR5txA3MPq0XGxS0hy70piy9g+VTTl/YPnEGA1aXzWu1b7qZ+Bh+qW3j52Qh0aMP0GT0GKjMMwi2cT8X0fUDZRdq6K4TUCy5014XZWpbG1Y2XCmZXYwCIcKE0WGp+RZW7sV2QIDAQAB";
    private static InAppPurchaseManager msInstance;
    /**
     * A plain list, so the same listener added twice is notified twice; purchase launches add
     * their listener here as well as registerInAppPurchaseListener.
     */
    public ArrayList<InAppPurchaseListener> mInAppPurchaseListeners = new ArrayList<>();
    private IabHelper mInAppBillingHelper;
    private String mBase64EncodedAppPublicKey;
    private Context mContext;

    private InAppPurchaseManager(Context context, String base64EncodePublicKey) {
        mContext = context;
        mBase64EncodedAppPublicKey = base64EncodePublicKey;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context and
     * key.
     */
    public static InAppPurchaseManager init(Context context, String base64EncodePublicKey) {
        if (msInstance == null) {
            msInstance = new InAppPurchaseManager(context, base64EncodePublicKey);
        }

        return msInstance;
    }

    public static InAppPurchaseManager getInstance() {
        return msInstance;
    }

    /**
     * set up the billing helper and query the remove ads product and purchase state
     */
    public void setBillingHelperForAdvRemoving() {
        // Setup is asynchronous, so the inventory query starts from the callback and never from
        // this method directly.
        mInAppBillingHelper = new IabHelper(mContext, mBase64EncodedAppPublicKey);
        mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup nothing more runs, so IS_PRO keeps whatever value was last
                // stored.
                if (!result.isSuccess()) {
                    Log.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d(LOG_TAG, "In-app Billing is fully setup");
                    getInAppItems();
                }
            }
        });
    }

    /**
     * set up the billing helper and launch the remove ads purchase flow
     */
    private void setBillingHelperForAdvRemoving(final Activity activity,
                                                final InAppPurchaseListener inAppPurchaseListener) {
        // Uses the class constant key, unlike the query setup, which uses the key passed to init.
        mInAppBillingHelper = new IabHelper(mContext, BASE_64_ENCODED_PUBLIC_KEY);
        mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d(LOG_TAG, "In-app Billing is fully setup");
                    purchasedRemoveAds(activity, inAppPurchaseListener);
                }
            }
        });
    }

    private void setBillingHelperForPremiumGamePurchase(final Activity activity, final String sku,
                                                        final InAppPurchaseListener inAppPurchaseListener) {
        mInAppBillingHelper = new IabHelper(mContext, BASE_64_ENCODED_PUBLIC_KEY);
        mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d(LOG_TAG, "In-app Billing is fully setup");
                    // The purchase is launched only after setup reports success; a failed setup is
                    // logged and the listener is never called.
                    purchasePremiumGameInternal(activity, sku, inAppPurchaseListener);
                }
            }
        });
    }

    /**
     * Get Id, Status and current price of online product list
     */
    private void getInAppItems() {
        // First step of a two-query chain: SKU details here, then owned purchases in
        // getInAppPurchasedItems.
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Log.e(LOG_TAG, "Error in getting Remove Ads Price from Google server!");
                } else {
                    // A missing inventory or missing remove-ads details ends the chain, so the
                    // purchased-items query never runs and IS_PRO is not rewritten.
                    if (inv == null || inv.getSkuDetails(IN_APP_SKU_REMOVE_ADS) == null) {
                        return;
                    }

                    inv.getSkuDetails(IN_APP_SKU_REMOVE_ADS).getPrice();
                    Log.d(LOG_TAG, "Remove Ads Price came ok from Google server!");
                    getInAppPurchasedItems();
                }
            }
        };

        ArrayList<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(IN_APP_SKU_REMOVE_ADS);
        // The true flag asks the helper for SKU details of the listed SKUs along with the
        // inventory.
        mInAppBillingHelper.queryInventoryAsync(true, additionalSkuList,
                mQueryFinishedListener);
    }

    /**
     * Get Id, Status in which user purchased online product
     */
    private void getInAppPurchasedItems() {
        // Second query, without SKU details, run only after the first one succeeded.
        mInAppBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Log.e(LOG_TAG, "Problem getting In-app purchased items: " + result);
                } else {
                    if (inv != null) {
                        // IS_PRO is written as false as well as true, so a stored true is cleared
                        // when the inventory no longer holds the purchase.
                        boolean isRemoveAdsPurchased = inv.hasPurchase(IN_APP_SKU_REMOVE_ADS);
                        SharedPrefManager.getInstance()
                                .putBoolean(sharedPrefKey.IS_PRO.getValue(), isRemoveAdsPurchased);
                        if (isRemoveAdsPurchased) {
                            Log.d(LOG_TAG, "User purchased Ads Remove!");
                        } else {
                            Log.d(LOG_TAG, "User DIDN'T purchased Ads Remove!");
                        }

                    }
                }
            }
        });
    }

    /**
     * Flow for removing ads via Google Play.
     */
    public void launchRemoveAdsFlow(Activity activity,
                                    InAppPurchaseListener inAppPurchaseListener) {
        // Dispose the previous In-App billing helper
        initBillingHandler();
        // Setup and purchase both run later on the helper's callbacks, so this returns before the
        // purchase flow is shown.
        setBillingHelperForAdvRemoving(activity, inAppPurchaseListener);
    }

    /**
     * Same shape as launchRemoveAdsFlow, but for any SKU passed in: the old helper is disposed, a
     * new one is set up, and the purchase for sku starts from the setup callback.
     */
    public void purchasePremiumGame(Activity activity, String sku,
                                    InAppPurchaseListener inAppPurchaseListener) {
        // Dispose the previous In-App billing helper
        initBillingHandler();
        setBillingHelperForPremiumGamePurchase(activity, sku, inAppPurchaseListener);
    }

    private void purchasedRemoveAds(Activity activity,
                                    InAppPurchaseListener inAppPurchaseListener) {
        // The listener stays in the shared list after this flow ends, so later purchases of either
        // kind also notify it.
        mInAppPurchaseListeners.add(inAppPurchaseListener);
        IabHelper.OnIabPurchaseFinishedListener
                iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // A failed purchase is only logged; no listener is told.
                if (result.isFailure()) {
                    Log.e(LOG_TAG, "Error purchasing: " + result);
                } else if (info.getSku()
                        .equals(IN_APP_SKU_REMOVE_ADS)) {
                    Log.d(LOG_TAG, "Update Shared Pref Manager: " + result);
                    // Pro status is stored before listeners run, so isProUser already returns true
                    // inside their callbacks.
                    SharedPrefManager.getInstance().putBoolean(
                            sharedPrefKey.IS_PRO.getValue(), true);
                    notifyListenersOnPurchaseAdsRemove();
                }
            }
        };

        String yourPayload = "";
        // Both purchase flows share REQUEST_CODE_VALUE, so a result cannot be told apart by
        // request code alone.
        mInAppBillingHelper.launchPurchaseFlow(activity,
                IN_APP_SKU_REMOVE_ADS, REQUEST_CODE_VALUE,
                iabPurchaseFinishedListener, yourPayload);
    }

    private void purchasePremiumGameInternal(final Activity activity, final String sku,
                                             final InAppPurchaseListener inAppPurchaseListener) {
        mInAppPurchaseListeners.add(inAppPurchaseListener);

        IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {

                if (result.isFailure()) {
                    Log.e(LOG_TAG, "Error purchasing: " + result);
                } else if (info.getSku()
                        .equals(sku)) {
                    // A successful premium game purchase writes no preference; it is reported only
                    // to listeners, and only when the returned SKU equals the one requested.
                    notifyListenersOnPurchasedPremiumGame();
                }
            }
        };

        String yourPayload = "";
        mInAppBillingHelper.launchPurchaseFlow(activity, sku,
                REQUEST_CODE_VALUE, iabPurchaseFinishedListener, yourPayload);
    }

    /**
     * Leaves the field null so the setup method called next starts from a freshly built helper.
     */
    private void initBillingHandler() {
        if (mInAppBillingHelper != null) {
            mInAppBillingHelper.dispose();
        }
        mInAppBillingHelper = null;
    }

    private void notifyListenersOnPurchaseAdsRemove() {
        if (!mInAppPurchaseListeners.isEmpty()) {
            for (InAppPurchaseListener inAppPurchaseListener : mInAppPurchaseListeners) {
                Log.d(LOG_TAG, "inAppPurchaseListener call onRemoveAds");
                // Called on every listener in the list, including ones added by earlier purchase
                // launches.
                inAppPurchaseListener.onSuccefullyRemovedAvd();
            }
        }
    }

    private void notifyListenersOnPurchasedPremiumGame() {
        if (!mInAppPurchaseListeners.isEmpty()) {
            for (InAppPurchaseListener inAppPurchaseListener : mInAppPurchaseListeners) {
                Log.d(LOG_TAG, "inAppPurchaseListener call on premium game purchased");
                inAppPurchaseListener.onSuccefullyPurchasedPremiumGame();
            }
        }
    }

    public IabHelper getInAppBillingHelper() {
        return mInAppBillingHelper;
    }

    /**
     * Replaces the current helper without disposing it.
     */
    public void setInAppBillingHelper(IabHelper mInAppBillingHelper) {
        this.mInAppBillingHelper = mInAppBillingHelper;
    }

    public void registerInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        mInAppPurchaseListeners.add(inAppPurchaseListener);
    }

    public void unregisterInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        mInAppPurchaseListeners.remove(inAppPurchaseListener);
    }

    /**
     * Reads the flag written by the purchased-items query and by a successful remove-ads purchase;
     * nothing here contacts the billing service.
     */
    public boolean isProUser() {
        return SharedPrefManager.getInstance().getBoolean(
                sharedPrefKey.IS_PRO.getValue());
    }
}
