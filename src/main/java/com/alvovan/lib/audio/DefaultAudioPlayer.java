/*
 * Plays a file path or an asset range through one lazily created MediaPlayer. Playback is prepared
 * asynchronously and started in onPrepared. createMediaPlayerIfNeeded registers this object for
 * error and completion events, and those callbacks forward to the AudioPlayer listener. finilize
 * releases the player and clears the listener, and any later play builds a fresh player.
 */
package com.alvovan.lib.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class DefaultAudioPlayer extends AudioPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Null until the first play, and set back to null after a failed file play or finilize, so
	 * every public method checks it first.
	 */
	protected MediaPlayer player;
	/**
	 * Stays open across prepareAsync, and onPrepared closes it once the source has been read.
	 */
	private FileInputStream stream;

	protected DefaultAudioPlayer(AudioUtilsListener listener) {
		super(listener);
	}

	@Override
	public boolean pause() {
		if (player != null) {
			player.pause();
			return true;
		}

		return false;
	}

	@Override
	public boolean resume() {
		if (player != null) {
			player.start();
			return true;
		}

		return false;
	}

	@Override
	public void setVolume(float leftVolume) {
		if (player != null) {
			player.setVolume(leftVolume, leftVolume);
		}
	}

	@Override
	public boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	/**
	 * Returns true once preparation has started, not once audio is heard. It returns false if the
	 * file does not exist or if any setup step throws.
	 */
	protected boolean playSound() {
		if (player != null) {
			// reset returns an existing player to the idle state, which is the only state in which
			// setDataSource is accepted.
			player.reset();
		}

		createMediaPlayerIfNeeded();

		try {
			File file = new File(path);

			if (!file.exists())
				return false;

			stream = new FileInputStream(file);
			// Offset 0 with the file's full length selects the whole file.
			player.setDataSource(stream.getFD(), 0, file.length());
			player.setOnPreparedListener(DefaultAudioPlayer.this);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// Dropping the player makes the next play call build and wire a new one.
			player = null;
			return false;
		}

		return true;

	}

	/**
	 * The descriptor's offset and length pick one asset's bytes out of a shared file. Any
	 * exception leaves result false.
	 */
	boolean playAssetsSound(AssetFileDescriptor descriptor) {
		boolean result = false;

		if (descriptor == null) {
			return false;
		}

		createMediaPlayerIfNeeded();

		try {
			FileDescriptor fileDescritor = descriptor.getFileDescriptor();
			long startOffset = descriptor.getStartOffset();
			long length = descriptor.getLength();

			player.setDataSource(fileDescritor, startOffset, length);
			player.setOnPreparedListener(DefaultAudioPlayer.this);
			player.prepareAsync();
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private void createMediaPlayerIfNeeded() {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnErrorListener(this);
			player.setOnCompletionListener(this);
			player.reset();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stream = null;
		}
		mp.start();
	}

	@Override
	public void finilize() {
		if (player != null) {
			player.reset();
			player.release();
		}
		player = null;
		listener = null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		notifyListenerException(new Exception("what = " + what + " extra = "
				+ extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyListenerFinished();
	}

	@Override
	void reset() {
		if (player != null)
			player.reset();

	}

	@Override
	public void setLooping(boolean looping) {
		if (player != null)
			player.setLooping(looping);
	}

	@Override
	public boolean playSoundResourse(int resID) {
		return false;
	}
}
