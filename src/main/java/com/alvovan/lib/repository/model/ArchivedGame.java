/*
 * Fetches a zipped game bundle from a URL, unpacks it and moves it into place so the normal Game
 * loader can read it. Until isDownloaded reports true, createLoadingTask returns a background task
 * that runs download, unpack and rename in that order. It publishes progress 0 to 0.7 during
 * download, then 0.99 after unpacking. Each step reads or rewrites the shared path field: it is
 * first the archive file, the unzip target is path plus TEMPFOLDER_EXTENSION, and on success path
 * becomes the first entry in path plus FOLDER_EXTENSION. A failed step records the store key with
 * PlayForeverManager, notifies observers and returns LoadingFAILED.
 */
package com.alvovan.lib.repository.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.zip.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ArchivedGame extends Game {

	/**
	 * URL string the archive is read from; the inherited path starts as the local file the bytes
	 * are written to.
	 */
	private final String location;
	static final String TEMPFOLDER_EXTENSION = ".gamebundle.temp";
	private static final String TAG = ArchivedGame.class.getSimpleName();
	/**
	 * Set only after all three steps succeed; from then on createLoadingTask hands back the base
	 * loader that parses the unpacked folder.
	 */
	private boolean downloaded = false;

	public ArchivedGame(String location, String destination) {
		this.location = location;
		path = destination;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		if (isDownloaded())
			return super.createLoadingTask();

		else {
			return new LoadingTask(this) {
				@Override
				protected State doInBackground(Void... params) {

					metaInfo.requestAlbumDetails();

					if ( !downloadFile() ) {
						removeLoadingTask();
						PlayForeverManager.addPlayedGame(metaInfo.storePk);
						notifyObservers();
						return State.LoadingFAILED;
					}

					publishProgress(0.7f);

					if ( !unpackFile() ) {
						removeLoadingTask();
						PlayForeverManager.addPlayedGame(metaInfo.storePk);
						notifyObservers();
						return State.LoadingFAILED;
					}

					publishProgress(0.99f);

					if ( !renameFile() ) {
						removeLoadingTask();
						PlayForeverManager.addPlayedGame(metaInfo.storePk);
						notifyObservers();
						return State.LoadingFAILED;
					}

					// NOT_LOADED rather than LOADED: the bundle is only on disk so far, and with
					// downloaded set, a later createLoadingTask returns the base loader that
					// parses it.
					shouldWelcomeAnimate = true;
					downloaded = true;
					removeLoadingTask();

					return State.NOT_LOADED;
				}

				@SuppressLint({ "NewApi", "InlinedApi" })
				private boolean downloadFile() {

					try {
						// The first connection supplies only the content length; the bytes come
						// from a second stream opened with url.openStream().
						URL url = new URL(location);
						URLConnection conection = url.openConnection();
						conection.connect();
						// this will be useful so that you can show a
						// tipical 0-100% progress bar
						int lenghtOfFile = conection.getContentLength();

						// download the file
						InputStream input = new BufferedInputStream(url
								.openStream());

						OutputStream output = new FileOutputStream(path);

						byte data[] = new byte[1024 * 10];
						long total = 0;
						float progress = 0, oldProgress = 0;

						int count;

						while ( (count = input.read(data)) != -1 ) {
							total += count;

							// Download fills the first 70% of the bar, e.g. 512 KB of 1024 KB
							// gives 0.7 * 0.5 = 0.35, logged as 50%.
							progress = 0.7f * (total / (float) lenghtOfFile);
							// Progress is published and observers notified only after a rise of
							// more than 0.01, so there are about 70 updates per download.
							if ( oldProgress + .01 < progress ) {
								Log.i(TAG,
										"Download progress "
												+ (int) ( ( progress * 100 ) / 0.7f)
												+ "%");
								publishProgress(progress);
								oldProgress = progress;
								notifyObservers();
								Log.d(TAG, "notifityObservers " + getPath());

							}

							// writing data to byte array stream
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						input.close();

						return true;

					} catch (Exception e) {
						e.printStackTrace();
					}

					return false;

				}

			};
		}
	}

	private boolean unpackFile() {
		// Unzips next to the archive; the archive file is deleted whether or not unzipping worked.
		boolean UnzipSuccessful = Decompress.decompress(path, path + TEMPFOLDER_EXTENSION);
		if ( !UnzipSuccessful ) {
			Log.d(TAG, "can't unzip " + path);
			new File(path).delete();
			Log.d(TAG, "deleted temp file " + path);

			return false;
		} else {
			Log.d(TAG, "unzipped into " + path);
			new File(path).delete();
			Log.d(TAG, "deleted temp file " + path);

			return true;
		}
	}

	private boolean renameFile() {
		Log.d(TAG, "Upacked archive: " + path + TEMPFOLDER_EXTENSION);
		File from = new File(path + TEMPFOLDER_EXTENSION);
		File to = new File(path + FOLDER_EXTENSION);
		// An existing folder at the target is removed first so renameTo can take its place.
		if ( to.exists() ) {
			Log.d(TAG, "Deleting old file" + to.getAbsolutePath());
			to.delete();
		}
		boolean result = from.renameTo(to);

		Log.d(TAG, "Moved to " + to.getAbsolutePath());

		// In the normal flow unpackFile has already deleted the archive; this only removes it if
		// it is still there.
		File archive = new File(path);
		if ( archive.exists() ) {
			Log.d(TAG, "Removing archive " + archive.getAbsolutePath());
			archive.delete();
		}

		if ( result ) {
			path = path + FOLDER_EXTENSION;
			// For example, /dir/a becomes /dir/a.gamebundle and then that folder's first listed
			// entry, which the base loader treats as the bundle folder.
			path = new File(path).listFiles()[0].getAbsolutePath();
		}

		return result;
	}

	@Override
	public boolean isDownloaded() {
		return downloaded;
	}

}
