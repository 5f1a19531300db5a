/*
 * Builds a single Volley request queue on first init and returns it through a static instance.
 * init must run before getInstance, which otherwise returns null.
 */
package com.alvovan.lib.server.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class RequestsQueueManager {
    private static RequestsQueueManager msInstance;
    private final RequestQueue mRequestQueue;

    private RequestsQueueManager(Context context) {
        // Uses the application context so the queue doesn't hold on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static RequestsQueueManager init(Context context) {
        // Later calls ignore their context and return the first instance.
        if (msInstance == null) {
            msInstance = new RequestsQueueManager(context);
        }
        return msInstance;
    }

    public static RequestsQueueManager getInstance() {
        return msInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
