/*
 * Wraps the YouTube player fragment so it can play a whole video or only a clip of it. build()
 * puts the video id and the clip bounds in seconds into the arguments, and onCreate turns the
 * bounds into milliseconds and starts the player. Once the player is ready, the video is loaded at
 * the clip start. While it plays, a handler checks the position every 250 ms and pauses at the
 * clip end. Player events go to one static listener shared by every instance, and play/pause state
 * also goes to the host activity if that activity implements IOnPlayerStateListener.
 */
package com.alvovan.lib.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.alvovan.lib.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Plays a YouTube video, or the part of it between the timeframe's start and end seconds, and reports its states.
 */
public class YouTubeFragmentImp extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener {

    public interface IOnChangeStateListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onVideoStarted();

        void onVideoEnded();

        void onError();

        void onInitializationFailure();
    }

    public interface IOnPlayerStateListener {
        void onPlayingStateChanged(boolean playing);
    }

    private static final String VIDEO_ID_KEY = "videoId";
    private static final String START_KEY = "start";
    private static final String END_KEY = "end";
    private static final long END_CHECK_INTERVAL_MILLIS = 250;

    /**
     * Static, so all instances report to whichever listener was set last by build() or
     * setOnChangeStateListener().
     */
    private static IOnChangeStateListener msOnChangeStateListener;

    private YouTubePlayer mPlayer;
    private int mStartMillis;
    private int mEndMillis;
    private Handler mHandler = new Handler();

    /**
     * Stops polling as soon as the player is gone or paused. onPlaying() posts the check again
     * when playback resumes.
     */
    private Runnable mEndChecker = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null || !mPlayer.isPlaying()) {
                return;
            }
            // The check runs every 250 ms, so playback can run up to about 250 ms past the clip
            // end before the pause.
            if (mPlayer.getCurrentTimeMillis() >= mEndMillis) {
                mPlayer.pause();
                onVideoEnded();
            } else {
                mHandler.postDelayed(this, END_CHECK_INTERVAL_MILLIS);
            }
        }
    };

    public static YouTubePlayerSupportFragment build(String videoId, Pair<Float, Float> timeframe, IOnChangeStateListener listener) {
        YouTubeFragmentImp fragment = new YouTubeFragmentImp();
        Bundle args = new Bundle();
        args.putString(VIDEO_ID_KEY, videoId);
        if (timeframe != null) {
            args.putFloat(START_KEY, timeframe.first);
            args.putFloat(END_KEY, timeframe.second);
        }
        fragment.setArguments(args);
        setOnChangeStateListener(listener);
        return fragment;
    }

    public static void setOnChangeStateListener(IOnChangeStateListener listener) {
        msOnChangeStateListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getFloat returns 0 for a missing key, so with no timeframe both bounds are 0 and
        // no end check runs. A timeframe of (12.5, 20.0) gives 12500 and 20000.
        mStartMillis = (int) (getArguments().getFloat(START_KEY) * 1000);
        mEndMillis = (int) (getArguments().getFloat(END_KEY) * 1000);
        // The result of initialization arrives later in onInitializationSuccess or
        // onInitializationFailure. Until then mPlayer is null, and play, pause and replay do
        // nothing.
        initialize(getString(R.string.youtube_developer_key), this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending end check before the player reference is dropped.
        mHandler.removeCallbacks(mEndChecker);
        mPlayer = null;
        super.onDestroy();
    }

    public void play() {
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void replay() {
        if (mPlayer != null) {
            // Seeks to the clip start, or to 0 when no timeframe was given.
            mPlayer.seekToMillis(mStartMillis);
            mPlayer.play();
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private void notifyPlayingState(boolean playing) {
        // getActivity() is null once the fragment is detached; instanceof is then false and
        // nothing is sent.
        if (getActivity() instanceof IOnPlayerStateListener) {
            ((IOnPlayerStateListener) getActivity()).onPlayingStateChanged(playing);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        mPlayer = player;
        player.setPlayerStateChangeListener(this);
        player.setPlaybackEventListener(this);
        // When the player restored its own state, loading again would restart it from the clip
        // start, so loading is skipped.
        if (!wasRestored) {
            player.loadVideo(getArguments().getString(VIDEO_ID_KEY), mStartMillis);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onInitializationFailure();
        }
    }

    @Override
    public void onPlaying() {
        notifyPlayingState(true);
        // The check runs only for a real clip whose end is after its start. Removing any queued
        // check first keeps a single chain of checks, even when onPlaying fires many times.
        if (mEndMillis > mStartMillis) {
            mHandler.removeCallbacks(mEndChecker);
            mHandler.post(mEndChecker);
        }
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onPlaying();
        }
    }

    @Override
    public void onPaused() {
        notifyPlayingState(false);
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onPaused();
        }
    }

    @Override
    public void onStopped() {
        notifyPlayingState(false);
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onStopped();
        }
    }

    @Override
    public void onBuffering(boolean isBuffering) {
    }

    @Override
    public void onSeekTo(int newPositionMillis) {
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded(String videoId) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onVideoStarted();
        }
    }

    @Override
    public void onVideoEnded() {
        // Runs both for a clip end found by mEndChecker and for the video's own end, and cancels
        // any queued check in both cases.
        mHandler.removeCallbacks(mEndChecker);
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onVideoEnded();
        }
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        if (msOnChangeStateListener != null) {
            msOnChangeStateListener.onError();
        }
    }
}
