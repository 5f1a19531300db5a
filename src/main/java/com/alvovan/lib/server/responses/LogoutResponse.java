/*
 * Logout reply whose data key is a plain string, returned typed as String through the covariant
 * getData override.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

public class LogoutResponse extends BaseResponse {

    @SerializedName("data")
    private String mData;

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        return super.toString() + " LogoutResponse{" +
                "mData='" + mData + '\'' +
                '}';
    }
}
