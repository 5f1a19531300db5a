// Stand-in for the TrivialDrive in-app billing helper's Purchase: an order as the store's purchase JSON describes it.
package com.android.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSku;

    /**
     * Keeps neither itemType nor signature, unlike TrivialDrive.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }
}
