/*
 * Base class for every Gson-parsed server reply. The result key says whether the call worked, and
 * subclasses expose their data key through getData.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.game.events.AskRefreshToken;

import de.greenrobot.event.EventBus;

public abstract class BaseResponse {


    @SerializedName("result")
    private String mResult;

    public abstract Object getData();

    public String getResult() {
        return mResult;
    }

    public boolean checkResponseAndHandleStatus() {
        boolean ok = false;
        // The comparison ignores case, so SUCCESS also passes. mResult must be non-null or this
        // throws NullPointerException.
        if (mResult.equalsIgnoreCase("success")) {
            ok = true;
        } else {
            handleFailStatus();
        }

        return ok;
    }

    private void handleFailStatus() {
        Object errorReason = getData();
        if (errorReason != null) {
            // The reason is the data's toString. For example, a StandardResponse with result error
            // and data bad_token posts AskRefreshToken on the default EventBus, and the caller
            // gets false.
            switch (errorReason.toString()) {
                case ResponseErrorReasons.BAD_TOKEN:
                    EventBus.getDefault().post(new AskRefreshToken());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "BaseResponse{"
                + "mResult='"
                + mResult
                + '\''
                + '}';
    }
}
