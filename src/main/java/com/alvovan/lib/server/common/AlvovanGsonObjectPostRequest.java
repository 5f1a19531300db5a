/*
 * Builds a Volley POST request that sends a string map of parameters and has Gson parse the reply
 * into a BaseResponse subclass.
 */
package com.alvovan.lib.server.common;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.extras.GsonPostObjectRequest;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.responses.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public class AlvovanGsonObjectPostRequest<T extends BaseResponse> extends GsonPostObjectRequest<T> {

    private static final String CUSTOM_HEADER = "application/json";

    public AlvovanGsonObjectPostRequest(String url, HashMap<String, String> params, Class<T> clazz,
                                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, params, clazz, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Unlike the GET request, only User-Agent is sent here, with no Content-Type, token or
        // device id headers, and the map is rebuilt on every call.
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("User-Agent", ContentManager.getInstance().getUserAgent());
        return headerParams;
    }
}
