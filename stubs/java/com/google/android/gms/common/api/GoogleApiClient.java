// Stand-in for Google Play services' GoogleApiClient: Play services are missing, so connect() always ends in
// onConnectionFailed(SERVICE_MISSING) and the client never connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        /**
         * This stub ignores the API and the scope, unlike the real builder, which records them for
         * the connection.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /** The client never connects, so these callbacks are never called. */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }

    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFailConnection = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    };
    private boolean mConnecting;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** Starts connecting; the attempt ends, on the main thread, in onConnectionFailed(SERVICE_MISSING). */
    public void connect() {
        // If connect() is called again before the failure arrives, nothing more is posted, so each
        // attempt reports exactly one failure.
        if (!mConnecting) {
            mConnecting = true;
            mHandler.post(mFailConnection);
        }
    }

    public void disconnect() {
        mConnecting = false;
        mHandler.removeCallbacks(mFailConnection);
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
