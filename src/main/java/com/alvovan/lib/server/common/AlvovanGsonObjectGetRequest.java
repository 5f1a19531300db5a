/*
 * Builds a Volley GET request whose JSON reply Gson parses into a BaseResponse subclass, and
 * attaches headers taken from app-wide singletons. The constructor only forwards its arguments to
 * GsonRequest. Volley calls getHeaders back later, and getHeaders reads ContentManager,
 * LoginManager and DeviceDataUtils at that moment. So the headers reflect the account and device
 * state when the request runs, not when it was built.
 */
package com.alvovan.lib.server.common;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.extras.GsonRequest;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.responses.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public class AlvovanGsonObjectGetRequest<T extends BaseResponse> extends GsonRequest<T> {

    private static final String CUSTOM_HEADER = "application/json";

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url     URL of the request to make
     * @param clazz   Relevant class object, for Gson's reflection
     */
    public AlvovanGsonObjectGetRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, clazz, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, so headers do not carry over between requests. The
        // token is added only when both the LoginManager instance and its current account exist,
        // and the device id only when it is non-empty, so a logged-out user sends just
        // Content-Type and User-Agent.
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", CUSTOM_HEADER);
        headerParams.put("User-Agent", ContentManager.getInstance().getUserAgent());
        if (LoginManager.getInstance() != null && LoginManager.getInstance().getCurrentAccount() != null) {
            headerParams.put("TINYTOKEN", LoginManager.getInstance().getCurrentAccount().getToken());
        }
        if (!TextUtils.isEmpty(DeviceDataUtils.getDeviceUniqueIdentifier(ContentManager.getInstance().getContext()))) {
            headerParams.put("TINYDEVICEID", DeviceDataUtils.getDeviceUniqueIdentifier(ContentManager.getInstance().getContext()));
        }


        return headerParams;
    }
}
