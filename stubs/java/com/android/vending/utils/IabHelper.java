// Stand-in for the TrivialDrive in-app billing helper, IabHelper: the billing service of a store on which nothing
// was bought. Setup succeeds, the inventory is empty and a purchase flow ends in a user-cancelled result, never a
// purchase. Only a test can make an item owned (setOwnedPurchaseForTest). Results arrive on the main thread.
package com.android.vending.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static Purchase msOwnedPurchase;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    /** The public key would check purchase signatures; no purchase is ever made here, so it is not used. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the one purchase the store reports as owned, or null for none (the default). */
    public static void setOwnedPurchaseForTest(Purchase purchase) {
        msOwnedPurchase = purchase;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** The store knows only the details of an owned product, so moreSkus find nothing. */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Purchase owned = msOwnedPurchase;
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                if (owned != null) {
                    inventory.addPurchase(owned);
                    if (querySkuDetails) {
                        try {
                            inventory.addSkuDetails(new SkuDetails(owned.getOriginalJson()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Ends without a purchase: "already owned" for the owned item, otherwise cancelled by the user. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase owned = msOwnedPurchase;
        final IabResult result = owned != null && owned.getSku().equals(sku)
                ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item")
                : new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** No purchase screen is ever started here, so no activity result is one of ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Results still on their way are dropped. */
    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable delivery) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    delivery.run();
                }
            }
        });
    }
}
