// Stand-in for the Facebook SDK's GraphRequest. No Graph API server is reachable, so a request completes, on the
// main thread, with no object and an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        mCallback = callback;
    }

    /**
     * The token is ignored here; the SDK sends it with the request.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(null, new GraphResponse(
                        new FacebookException("Graph API not reachable, fields " + mParameters.getString("fields"))));
            }
        });
    }
}
