// Stand-in for the TrivialDrive in-app billing helper's SkuDetails: a product as the store's JSON describes it.
package com.android.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject details = new JSONObject(jsonSkuDetails);
        // Throws without productId; TrivialDrive's optString gives empty.
        mSku = details.getString("productId");
        mPrice = details.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
