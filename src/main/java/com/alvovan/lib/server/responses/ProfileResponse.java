/*
 * Profile reply whose data key is parsed into a Profile. It is exposed both through the untyped
 * getData, used by BaseResponse's failure handling, and through a typed getter.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.Profile;

public class ProfileResponse extends BaseResponse {
    @SerializedName("data")
    private Profile mProfile;

    @Override
    public Object getData() {
        return mProfile;
    }

    public Profile getProfile() {
        return mProfile;
    }

    @Override
    public String toString() {
        return super.toString() + " ProfileResponse{" +
                "mProfile=" + mProfile +
                '}';
    }
}
