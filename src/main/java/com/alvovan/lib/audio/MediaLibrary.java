/*
 * Plays fixed or randomly chosen sounds from the app's assets through an AudioPlayer the caller
 * passes in. Every public method first works out an asset path. playSoundFromPath then opens a
 * descriptor for that path, resets the player and hands the descriptor to playAssetsSound. It
 * closes the descriptor afterwards. For random sounds, the helper lists an asset folder and picks
 * one entry.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public class MediaLibrary {

	private static final String SOUNDS_FILES_PREFIX = "MediaResources/Sounds/c_w_sounds";
	private static final String WRONG_FILES_PREFIX = SOUNDS_FILES_PREFIX
			+ "/wrong";
	private static final String CORRECT_FILES_PREFIX = SOUNDS_FILES_PREFIX
			+ "/correct";
	private static final String INTRO_FILES_PREFIX = SOUNDS_FILES_PREFIX
			+ "/intro";

	private static final String STANDALONE_MUSIC_FILE_PATH = "music.mp3";

	private static final String LEVEL_COMPLETED_FILE_PATH = "MediaResources/Sounds/levelComplete.mp3";
	private static final String SNAP_FILE_PATH = "MediaResources/Sounds/snap.mp3";

	/**
	 * Returns null if openFd throws, for example when the asset is missing; callers must handle
	 * the null.
	 */
	private static AssetFileDescriptor getFile(String path, Context context) {
		AssetManager assetsManager = context.getAssets();
		AssetFileDescriptor descriptor = null;

		try {
			descriptor = assetsManager.openFd(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return descriptor;
	}
	
	/**
	 * Returns false when the player is null, or when playAssetsSound rejects a null descriptor or
	 * fails.
	 */
	private static boolean playSoundFromPath(String path, AudioPlayer player,
			Context context) {
		Log.d("MediaLibrary", "playSoundFromPath " + path);
		boolean result = false;
		AssetFileDescriptor descriptor = getFile(path, context);

		if (player == null) {
			result = false;
		} else {
			// Clears any earlier data source so that setDataSource in playAssetsSound is accepted.
			player.reset();
			result = player.playAssetsSound(descriptor);
			if (descriptor != null) {
				try {
					descriptor.close();
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				Log.d("MediaLibrary", "descriptor is null");
			}

		}

		return result;
		
	}

	public static boolean playBackgroundMusic(AudioPlayer player, String musicFile,
			Context context) {
		return playSoundFromPath(musicFile, player, context);
	}

	public static boolean playStandaloneMusic(AudioPlayer player,
			Context context) { 
		return playSoundFromPath(STANDALONE_MUSIC_FILE_PATH,
				player, context);
	}

	public static boolean playDefaultWrongAnswer(AudioPlayer player,
			Context context) {
		return playSoundFromPath(
				getRandomMediaFilePath(context, WRONG_FILES_PREFIX), player,
				context);
	}

	public static boolean playDefaultGoodAnswer(AudioPlayer player,
			Context context) {
		return playSoundFromPath(
				getRandomMediaFilePath(context, CORRECT_FILES_PREFIX), player,
				context);
	}

	public static boolean playSnapSound(AudioPlayer player, Context context) { 
		return playSoundFromPath(SNAP_FILE_PATH, player, context);
	}

	/**
	 * Unlike the other methods, this builds its own player instead of taking one from the caller.
	 */
	public static boolean playIntro(Context context) {
		return playSoundFromPath(
				getRandomMediaFilePath(context, INTRO_FILES_PREFIX),
				new SelfDestroingAudioPlayer(), context);
	}

	public static boolean playLevelCompleted(AudioPlayer player,
			Context context) {
		return playSoundFromPath(LEVEL_COMPLETED_FILE_PATH, player, context);
	}

	/**
	 * Returns an empty path if listing the folder throws. Otherwise it returns the folder path
	 * joined by "/" to one listed file name, chosen with both ends inclusive.
	 */
	private static String getRandomMediaFilePath(Context context,
			String assetSpecificFolderPath) {
		String mediaFilePath = "";

		try {

			AssetManager assetManager = context.getAssets();

			String[] fileList = assetManager.list(assetSpecificFolderPath);

			String mediaFileName = fileList[getRandomNumber(0,
					fileList.length - 1)];

			mediaFilePath = assetSpecificFolderPath + "/" + mediaFileName;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return mediaFilePath;
	}

	/**
	 * The result lies in min to max inclusive. For example, min 0 and max 2 give nextInt(3) + 0,
	 * which is 0, 1 or 2.
	 */
	private static int getRandomNumber(int min, int max) {
		Random random = new Random();
		return random.nextInt((max - min) + 1) + min;
	}

}
