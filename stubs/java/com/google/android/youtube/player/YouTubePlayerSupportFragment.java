// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: an empty Fragment whose player
// initialization fails with SERVICE_MISSING (no YouTube app on this device).
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener mOnInitializedListener;
    private boolean mStarted;

    /** Like the real fragment, initializes once it is started: here that reports SERVICE_MISSING to the listener. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mOnInitializedListener = listener;
        reportInitializationFailure();
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
        reportInitializationFailure();
    }

    @Override
    public void onStop() {
        mStarted = false;
        super.onStop();
    }

    private void reportInitializationFailure() {
        if (mStarted && mOnInitializedListener != null) {
            YouTubePlayer.OnInitializedListener listener = mOnInitializedListener;
            mOnInitializedListener = null;
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }
}
