package com.alvovan.lib.audio;

import android.media.MediaPlayer;

/**
 * One-shot player with no listener: releases its MediaPlayer as soon as the sound ends or fails.
 */
public class SelfDestroingAudioPlayer extends DefaultAudioPlayer {

    public SelfDestroingAudioPlayer() {
        super(null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        finilize();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        super.onError(mp, what, extra);
        finilize();
        return true;
    }
}
