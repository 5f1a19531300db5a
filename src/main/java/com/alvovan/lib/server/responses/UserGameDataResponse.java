/*
 * Reply carrying a UserGameData object under the data key, readable through the typed getter or
 * through getData.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.UserGameData;

public class UserGameDataResponse extends BaseResponse {

    @SerializedName("data")
    private UserGameData mUserGameData;

    public UserGameData getUserGameData() {
        return mUserGameData;
    }

    @Override
    public Object getData() {
        return mUserGameData;
    }

    @Override
    public String toString() {
        // Unlike the other responses, this omits super.toString, so the result key is not shown.
        return "UserGameDataResponse{" +
                "mUserGameData=" + mUserGameData +
                '}';
    }
}
