// Stand-in for the Volley "extras" GsonPostObjectRequest: sends the params as a form body and parses the JSON
// answer with Gson into the given class.
package com.android.volley.extras;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

public class GsonPostObjectRequest<T> extends GsonRequest<T> {

    private final Map<String, String> mParams;

    public GsonPostObjectRequest(int method, String url, Map<String, String> params, Class<T> clazz,
                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, null, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }
}
