/*
 * Sign-in with the Google+ API: the client is built in onCreate with the Plus login scope,
 * connected only through connect() and disconnected in onStop. A connection failure is stored and
 * is resolved only once the user has asked to sign in, whether that request comes before or after
 * the failure. A resolution screen is started with RC_SIGN_IN; onActivityResult then reconnects,
 * and onConnected reports the person and account name to the listener.
 */
package com.alvovan.lib.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.GoogleConnectListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

/**
 * Base activity owning the Google+ sign-in client; reports sign in / sign out to a GoogleConnectListener.
 */
public abstract class GoogleSignInSupportFragmentActivity extends FragmentActivity implements GoogleSignInDelegate,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code matching the resolution's result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    private GoogleConnectListener mGoogleConnectListener;
    /**
     * Last connection failure not yet resolved; null after connecting or disconnecting.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Set when the user asked to sign in, so failures are resolved instead of only stored.
     */
    private boolean mSignInClicked;
    /**
     * When true, a failure without a resolution is dropped without a toast.
     */
    private boolean mSilent;
    /**
     * True while a resolution screen is open; failures arriving meanwhile are ignored.
     */
    private boolean mIntentInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                // Cancelling clears the request, so the failure that the reconnect below brings is
                // stored but not resolved again, and the user is not prompted in a loop.
                mSignInClicked = false;
            }
            mIntentInProgress = false;
            // connect() is skipped while a connection attempt is already running.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    public void setGoogleConnectListener(GoogleConnectListener listener) {
        mGoogleConnectListener = listener;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void connect() {
        mGoogleApiClient.connect();
    }

    @Override
    public void disconnect() {
        // Read before disconnecting, because afterwards the client is no longer connected; the
        // default account is cleared only on a connected client, and the listener hears of
        // sign-out only if there was a sign-in.
        boolean wasConnected = mGoogleApiClient.isConnected();
        if (wasConnected) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        }
        mGoogleApiClient.disconnect();
        // Dropping the stored failure makes a later signInClicked wait for a fresh one from
        // onConnectionFailed.
        mConnectionResult = null;
        if (wasConnected && mGoogleConnectListener != null) {
            mGoogleConnectListener.onGoogleSignOut();
        }
    }

    @Override
    public boolean isConnecting() {
        return mGoogleApiClient.isConnecting();
    }

    @Override
    public void signInClicked(boolean silent) {
        mSignInClicked = true;
        mSilent = silent;
        // With no known failure yet, resolution waits until onConnectionFailed sees
        // mSignInClicked.
        if (mConnectionResult != null) {
            resolveSignInError();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mSignInClicked = false;
        mConnectionResult = null;
        if (mGoogleConnectListener != null) {
            mGoogleConnectListener.onGoogleSignIn(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient),
                    Plus.AccountApi.getAccountName(mGoogleApiClient));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reopened at once.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mIntentInProgress) {
            return;
        }
        mConnectionResult = result;
        if (mSignInClicked) {
            resolveSignInError();
        }
    }

    /** Starts the resolution of the last connection failure (account picker / consent), or reports it. */
    private void resolveSignInError() {
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                // The flag is set before starting, so failures reported while the screen is open
                // are ignored.
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                // If the resolution cannot start, reconnecting produces a new failure, which is
                // resolved again since mSignInClicked is still set.
                mGoogleApiClient.connect();
            }
        } else {
            // A failure without a resolution ends the attempt.
            mSignInClicked = false;
            if (!mSilent) {
                Toast.makeText(this, R.string.googlePlayServicesError, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
