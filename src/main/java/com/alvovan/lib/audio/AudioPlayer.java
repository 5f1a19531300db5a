/*
 * Holds the current file path, resource id and event listener for a player, and passes finish and
 * error events to that listener only when one is set. The factory methods return the
 * MediaPlayer-based subclasses. playSound(String) stores the path before calling the subclass's
 * playSound(), which reads that field.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

public abstract class AudioPlayer {

	public static interface AudioUtilsListener {
		public void onMediaPlayerFinishPaying(AudioPlayer player);
		public void onMediaPlayerError(AudioPlayer player, Exception e);
	}

	protected AudioPlayer(AudioUtilsListener listener) {
		this.listener = listener;
	}

	protected int mResId;
	protected String path;
	protected AudioUtilsListener listener;

	/**
	 * Null-safe, because finilize in the default player clears the listener while the player may
	 * still send events.
	 */
	protected void notifyListenerFinished() {
		if (listener != null) {
			listener.onMediaPlayerFinishPaying(AudioPlayer.this);
		}
	}

	protected void notifyListenerException(Exception e) {
		if (listener != null) {
			listener.onMediaPlayerError(AudioPlayer.this, e);
		}
	}
	
	/**
	 * The path must be assigned first, because the no-argument playSound opens the file named by
	 * this field.
	 */
	public boolean playSound(String path) {
		this.path = path;
		return playSound();
	}
	
	public String getPlayingFilePath() {
		return path;
	}
	
	public static ChallengeAudioPlayer createChallengePlayer(Context context, AudioUtilsListener listener) {
		return new ChallengeAudioPlayer(context, listener);
	}

	public static AudioPlayer create(AudioUtilsListener listener) {
		return new DefaultAudioPlayer(listener);
	}

	public abstract boolean pause();
	public abstract boolean resume();
	public abstract void setVolume(float leftVolume);
	public abstract boolean isPlaying();
	public abstract boolean playSoundResourse(int resID);
	protected abstract boolean playSound();
	/**
	 * Package-private: the static helpers in this package call it with an opened asset descriptor.
	 */
	abstract boolean playAssetsSound(AssetFileDescriptor descriptor);
	public abstract void finilize();
	abstract void reset();
	public abstract void setLooping(boolean looping);

}
