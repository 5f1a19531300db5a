package com.alvovan.lib.server.listeners;

import com.android.volley.VolleyError;

/**
 * Result of a server request: succeeded (with the parsed result, may be null), failed with a reason,
 * or a Volley (network) error.
 */
public interface RequestListener {
    void onRequestSucceed(Object result);

    void onRequestFailed(String reason);

    void onRequestGetsVolleyError(VolleyError volleyError);
}
