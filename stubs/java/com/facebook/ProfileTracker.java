// Stand-in for the Facebook SDK's ProfileTracker. The current profile stays null (no login succeeds), so no change
// is ever reported.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
