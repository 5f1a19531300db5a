/*
 * Sends a POST whose body is the Gson JSON of a given object, with a User-Agent header taken from
 * ContentManager. The answer bytes are turned into an instance of the given class with the same
 * Gson. Volley hands the result, or a ParseError, to the listeners.
 */
package com.alvovan.lib.server.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alvovan.lib.managers.ContentManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the body object B as JSON (made by Gson) and parses the JSON answer into R.
 */
public class AlvovanGsonClassicObjectPostRequest<B, R> extends JsonRequest<R> {
    /**
     * One static Gson both writes request bodies and reads answers.
     */
    private static final Gson msGson = new Gson();
    private final Class<R> mClazz;

    public AlvovanGsonClassicObjectPostRequest(String url, B body, Class<R> clazz,
                                               Response.Listener<R> listener, Response.ErrorListener errorListener) {
        // The body is turned into JSON once, here; changes made to the object afterwards are not
        // sent.
        super(Request.Method.POST, url, msGson.toJson(body), listener, errorListener);
        mClazz = clazz;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces Volley's default headers instead of adding to them, so User-Agent is the only
        // header returned.
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("User-Agent", ContentManager.getInstance().getUserAgent());
        return headerParams;
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header, falling back to PROTOCOL_CHARSET when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(msGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Malformed JSON or an unknown charset reaches the error listener as a ParseError
            // instead of throwing.
            return Response.error(new ParseError(e));
        }
    }
}
