/*
 * Plays raw resources by id through a MediaPlayer built from the stored Context, replacing the
 * default player's playSoundResourse, which always returns false.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.media.MediaPlayer;

public class ChallengeAudioPlayer extends DefaultAudioPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	Context context;

	protected ChallengeAudioPlayer(Context context,
			AudioUtilsListener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean playSoundResourse(int resID) {
		if (player != null) {
			player.reset();
		}
		// MediaPlayer.create returns an already prepared player, so start() can follow without
		// prepareAsync or onPrepared.
		player = MediaPlayer.create(context, resID);
		player.start();
		return true;
	}

}
