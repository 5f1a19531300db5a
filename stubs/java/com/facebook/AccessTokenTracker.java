// Stand-in for the Facebook SDK's AccessTokenTracker. The current token stays null (no login succeeds), so no change
// is ever reported.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
