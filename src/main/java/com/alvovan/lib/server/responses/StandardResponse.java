/*
 * Generic reply whose data key is a string. On failure that string is the reason BaseResponse
 * compares with the known error reasons.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

public class StandardResponse extends BaseResponse {

    @SerializedName("data")
    private String mData;

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        return super.toString() + " Response{" +
                "mData='" + mData + '\'' +
                '}';
    }
}
