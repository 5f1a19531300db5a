/*
 * Bridge object for a WebView's JavaScript: its @JavascriptInterface methods can be called from
 * the page. It holds the play activity, an in-app billing service binding and a package name, all
 * set once by the constructor. One method hands control back to the activity to drop the current
 * game and start the next one. The other two query the billing service about a single subscription
 * product and return either the raw result Bundle or just its price string.
 */
package com.alvovan.lib.dialogs;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.vending.billing.IInAppBillingService;
import com.alvovan.lib.activities.PlayGameActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumGameInvitationWebPageInterface {

    private String mPackage;
    private IInAppBillingService mService;
    private PlayGameActivity mPlayGameActivity;

    public PremiumGameInvitationWebPageInterface(PlayGameActivity playGameActivity, IInAppBillingService inAppBillingService, String packageName) {
        mPlayGameActivity = playGameActivity;
        mService = inAppBillingService;
        mPackage = packageName;
    }

    /**
     * Any exception from the activity is printed and swallowed, so the JavaScript caller never
     * sees a failure; with a null activity the call does nothing.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void skipPremiumGameDownloading() {
        try {
            if (mPlayGameActivity != null) {
                mPlayGameActivity.removeGameAndStartNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public Bundle getSkuDetails(String productSKU) throws RemoteException {
        Log.d("DEBUG"
                , ">>>>>>>>>>>>>>>>>>>>>> PremiumGameInvitationWebPageInterface getSkuDetails is used");
        // Stays null if the query throws, so the page receives null rather than an exception.
        Bundle skuDetails = null;
        try {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productSKU);
            Bundle querySkus = new Bundle();
            // The billing service takes product ids as a string list under this key, even when
            // there is only one id; the type "subs" asks for subscription products.
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            String typeOfPurchase = "subs";
            skuDetails = mService.getSkuDetails(3, mPackage, typeOfPurchase, querySkus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skuDetails;

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getSkuPrice(String productSKU) throws RemoteException {
        try {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productSKU);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            String typeOfPurchase = "subs";
            Bundle skuDetails = mService.getSkuDetails(3, mPackage, typeOfPurchase, querySkus);

            // Returns the price of the first entry that parses as JSON and has a price field;
            // entries that fail are printed and skipped. For example, a list whose only entry has
            // a price field returns that price string.
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList != null) {
                for (String thisResponse : responseList) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(thisResponse);
                        return object.getString("price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback for every failure path: a thrown query, a missing DETAILS_LIST, or no
        // usable entry.
        return "";

    }

}
