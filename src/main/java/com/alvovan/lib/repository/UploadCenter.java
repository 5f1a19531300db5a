/*
 * Prepares a game for publishing, optionally uploads it to S3, and submits the prepared request to
 * the server. Each public entry point wraps a MutableGame in an UploadedRequestData and runs an
 * AsyncTask that fills it in on a background thread, reporting progress strings and the finished
 * data to a ProgressListener on the UI thread. Preparation zips the game folder and writes up to
 * three preview JPEGs, a cover image and a share image into one external-storage temp folder; the
 * upload variant then sends that whole folder to the publish bucket. The bucket name and key ID
 * come from publish options fetched by loadPublishOptions, and the secret comes from the logged-in
 * account, so both must be available and createS3Credentials must have succeeded before an upload
 * can authenticate.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.UploadResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.zip.Compress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * Singleton that holds the loaded publish options, the S3 credentials and a lazily built S3
 * client, shared by every task it starts.
 */
public class UploadCenter extends Observable {

	/**
	 * onProgress receives a status label, plus a second element holding the integer percent while
	 * uploading; onDone receives the request data marked done, canceled or failed.
	 */
	public interface ProgressListener {

		public void onProgress(String[] values);

		public void onDone(UploadedRequestData requestData);
	}

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static UploadCenter sharedCenter = null;

	/**
	 * Built by the upload task from awsCredentials on first use and reused; cleared when an upload
	 * is cancelled, so the next upload builds a new client.
	 */
	private AmazonS3 s3Client;
	/**
	 * Set once by createS3Credentials and never cleared in this class.
	 */
	private AWSCredentials awsCredentials;
	/**
	 * Stays null until loadPublishOptions parses a response; the key, bucket and loaded-check
	 * methods all read it.
	 */
	private PublishOptionsResponse poResponse;

	public static UploadCenter getInstance() {
		if (sharedCenter == null) {
			sharedCenter = new UploadCenter();
		}
		return sharedCenter;
	}

	private UploadCenter() {
	}

	/**
	 * Runs preparation and then the upload; the returned task lets the caller cancel, which is
	 * checked after archiving, between previews and while polling the upload.
	 */
	public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGameForUpload(
			MutableGame game, ProgressListener listener) {

		UploadGameAsyncTask uploadTask = new UploadGameAsyncTask();
		uploadTask.listener = listener;

		UploadedRequestData requestData = new UploadedRequestData(game);
		uploadTask.execute(requestData);

		return uploadTask;
	}

	/**
	 * Runs the same preparation as the upload path but stops before sending anything; file names
	 * in the result are relative to the temp folder.
	 */
	public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGame(
			MutableGame game, ProgressListener listener) {

		PrepareGameAsyncTask uploadTask = new PrepareGameAsyncTask();
		uploadTask.listener = listener;

		UploadedRequestData requestData = new UploadedRequestData(game);
		uploadTask.execute(requestData);

		return uploadTask;
	}

	/**
	 * Progress type is Void, so the listener's onProgress is never called here; only onDone fires.
	 */
	public AsyncTask<UploadedRequestData, Void, UploadedRequestData> submitUploadedGame(

	UploadedRequestData requestData, ProgressListener listener) {

		SubmitUploadAsyncTask uploadTask = new SubmitUploadAsyncTask();
		uploadTask.listener = listener;
		uploadTask.execute(requestData);
		return uploadTask;
	}

	private class PrepareGameAsyncTask extends
			AsyncTask<UploadedRequestData, String, UploadedRequestData> {

		private ProgressListener listener;

		@Override
		protected UploadedRequestData doInBackground(
				UploadedRequestData... params) {

			// Only the first argument is used.
			UploadedRequestData requestData = params[0];
			MutableGame game = requestData.game;

			try {

				// At most three previews; fewer when the album has fewer ready photos.
				final int PREVIEW_IMAGES_COUNT = 3;
				final int PREVIEW_MAX_DIMENSION = 640;

				publishProgress("Preparing...");

				File tempFolderFile = getTempFolderFile();

				// Clearing the folder first removes an archive or previews left by an earlier run.
				if (tempFolderFile.exists()) {
					Utils.deleteRecursive(tempFolderFile);
				}

				tempFolderFile.mkdirs();

				publishProgress("Archiving...");

				// Only the archive file name is stored; the zip itself is written under that name
				// inside the temp folder.
				requestData.gamePath = game.getArchiveName();
				Compress.zipFileAtPath(game.getPath(),
						tempFolderFile.getAbsolutePath() + File.separator
								+ requestData.gamePath);

				if (isCancelled()) {
					return requestData.canceled();
				}

				publishProgress("Preparing...");

				// With two ready photos, for example, the loop runs for i = 0 and 1 and writes
				// preview0.jpg and preview1.jpg.
				for (int i = 0; i < PREVIEW_IMAGES_COUNT
						&& i < game.getSuperAlbum().getReadyPhotos().size(); i++) {

					Bitmap preview = game.getSuperAlbum().getReadyPhotos()
							.get(i)
							.getImage(PREVIEW_MAX_DIMENSION, 480).first;
					// Scales each preview to a width of 640: a width of 480 gives a scale of about
					// 1.333 and is enlarged, while a width of 640 gives exactly 1 and skips the
					// resize.
					float resizeScale = PREVIEW_MAX_DIMENSION
							/ (float) preview.getWidth();
					if (resizeScale != 1) {
						preview = Utils.resizedBitmapToScale(preview,
								resizeScale);
					}

					requestData.previewsPathes.add("preview" + i + ".jpg");

					// One name is added per iteration, so index i reads back the name just added.
					String sIndex = requestData.previewsPathes.get(i);
					String fileName = tempFolderFile.getAbsolutePath()
							+ File.separator + sIndex;
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(fileName);
						preview.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						// Only the first preview is also saved as the cover image, using the
						// configured format at quality 90.
						if (i == 0) {
							requestData.coverImagePath = "coverImage"
									+ "."
									+ Settings
											.getOpacityImageExtension();

							out = new FileOutputStream(
									tempFolderFile.getAbsolutePath()
											+ File.separator
											+ requestData.coverImagePath);
							preview.compress(Settings.getOpacityCompressFormat(),
									90, out);
							out.close();

						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();

					} catch (IOException e) {
						e.printStackTrace();
					}

					// No cancel check after the last preview image
					if (i + 1 < PREVIEW_IMAGES_COUNT && isCancelled()) {
						return requestData.canceled();
					}
				}
				
				// The share image is a copy of the game's own cover file, not one of the generated
				// previews.
				requestData.shareImagePath = "shareImage"
						+ "." + Settings.getOpacityImageExtension(); 
				Utils.copyFile(new File(game.getCoverImagePath()),    new File(tempFolderFile.getAbsolutePath()
						+ File.separator
						+ requestData.shareImagePath)      );

				publishProgress("Preparing...");

				// The upload variant uses this directory as the key prefix in the bucket.
				requestData.albumDirectory = game.getAlbumDirectory();

				return requestData.done();

			} catch (Exception e) {
				// Any exception becomes a failed result carrying its message, so onPostExecute
				// still reports it through onDone.
				e.printStackTrace();
				return requestData.failed(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(UploadedRequestData requestData) {
			if (listener != null)
				listener.onDone(requestData);
		}

		@Override
		protected void onCancelled(UploadedRequestData result) {
			if (listener != null)
				listener.onDone(result.canceled());
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (this.listener != null)
				listener.onProgress(values);
		}
	}

	/**
	 * Repeats the preparation of PrepareGameAsyncTask, then uploads the temp folder and polls the
	 * transfer until it ends.
	 */
	private class UploadGameAsyncTask extends
			AsyncTask<UploadedRequestData, String, UploadedRequestData> {

		private ProgressListener listener;

		@Override
		protected UploadedRequestData doInBackground(
				UploadedRequestData... params) {

			UploadedRequestData requestData = params[0];
			MutableGame game = requestData.game;

			try {

				final int PREVIEW_IMAGES_COUNT = 3;
				final int PREVIEW_MAX_DIMENSION = 640;

				publishProgress("Prepearing temp directory");

				File tempFolder = getTempFolderFile();

				if (tempFolder.exists()) {
					Utils.deleteRecursive(tempFolder);
				}

				tempFolder.mkdirs();

				publishProgress("Archiving data");

				String gamePath = game.getArchiveName();
				requestData.gamePath = gamePath;
				Compress.zipFileAtPath(game.getPath(),
						tempFolder.getAbsolutePath() + File.separator + gamePath);
				if (isCancelled()) {
					return requestData.canceled();
				}

				publishProgress("Prepearing preview images");
				for (int i = 0; i < PREVIEW_IMAGES_COUNT
						&& i < game.getSuperAlbum().getReadyPhotos().size(); i++) {

					Photo photo = game.getSuperAlbum().getReadyPhotos().get(i);
					Bitmap preview = photo.getImage(PREVIEW_MAX_DIMENSION, 480).first;
					float resizeScale = PREVIEW_MAX_DIMENSION
							/ (float) preview.getWidth();
					if (resizeScale != 1) {
						preview = Utils.resizedBitmapToScale(preview,
								resizeScale);
					}

					requestData.previewsPathes.add("preview" + i + ".jpg");

					String sIndex = requestData.previewsPathes.get(i);
					String fileName = tempFolder.getAbsolutePath()
							+ File.separator + sIndex;
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(fileName);
						preview.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						if (i == 0) {
							requestData.coverImagePath = "coverImage"
									+ "."
									+ Settings
											.getOpacityImageExtension();

							out = new FileOutputStream(
									tempFolder.getAbsolutePath()
											+ File.separator
											+ requestData.coverImagePath);
							preview.compress(Settings.getOpacityCompressFormat(), 90,
									out);
							out.close();

						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();

					} catch (IOException e) {
						e.printStackTrace();
					}

					// No cancel check after the last preview image
					if (i + 1 < PREVIEW_IMAGES_COUNT && isCancelled()) {
						return requestData.canceled();
					}
				}
			
				requestData.shareImagePath = "shareImage"
						+ "." + Settings.getOpacityImageExtension(); 
				Utils.copyFile(new File(game.getCoverImagePath()),    new File(tempFolder.getAbsolutePath()
						+ File.separator
						+ requestData.shareImagePath)      );

				// Uses HTTPS and whatever awsCredentials holds at this moment, so
				// createS3Credentials has to run before the upload starts.
				if (s3Client == null) {
					ClientConfiguration clientConfig = new ClientConfiguration();
					clientConfig.setProtocol(Protocol.HTTPS);
					s3Client = new AmazonS3Client(awsCredentials, clientConfig);
				}

				publishProgress("Preparing...");

				TransferManager transferManager = new TransferManager(s3Client);
				requestData.albumDirectory = game.getAlbumDirectory();
				// The recursive flag sends every file under the temp folder, keyed under
				// albumDirectory; the bucket stays null until publish options have loaded.
				MultipleFileUpload myUpload = transferManager.uploadDirectory(
						getPublishBucket(), requestData.albumDirectory,
						getTempFolderFile(), true);

				// Polls every 300 ms; the percent is truncated, so 57.8 is reported as "57".
				while (!myUpload.isDone()) {

					publishProgress(
							"Uploading...",
							String.valueOf((int) myUpload.getProgress()
									.getPercentTransferred()));
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (isCancelled()) {
						// shutdownNow also shuts down the S3 client passed to the TransferManager,
						// so the field is cleared and a fresh client is built on the next upload.
						transferManager.shutdownNow();
						s3Client = null;
						return requestData.canceled();
					}
				}

				// The loop also ends when the transfer fails or is cancelled, and any state other
				// than Completed is reported as a failure.
				if (myUpload.getState() != Transfer.TransferState.Completed) {
					return requestData.failed("Upload failed");
				}

				return requestData.done();

			} catch (Exception e) {
				e.printStackTrace();
				return requestData.failed(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(UploadedRequestData requestData) {
			if (listener != null)
				listener.onDone(requestData);
		}

		@Override
		protected void onCancelled(UploadedRequestData result) {
			if (listener != null)
				listener.onDone(result.canceled());
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (this.listener != null)
				listener.onProgress(values);
		}
	}

	private class SubmitUploadAsyncTask extends
			AsyncTask<UploadedRequestData, Void, UploadedRequestData> {

		private ProgressListener listener;

		@Override
		protected UploadedRequestData doInBackground(
				UploadedRequestData... params) {

			// The input object itself is returned, with submitResponse set from the server reply.
			UploadedRequestData uploadResponse = params[0];

			String response = ConnectionManager
					.runUploadedRequest(params[0].getRequestParams());

			// If the reply is not valid JSON, the error is logged and submitResponse is left
			// unchanged.
			try {
				Gson gson = new Gson();
				uploadResponse.submitResponse = gson.fromJson(response,
						UploadResponse.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			Log.e("prepareGameForUpload", "onDone " + response + " "
					+ params[0].submitResponse);
			return uploadResponse;
		}

		@Override
		protected void onPostExecute(UploadedRequestData requestData) {
			if (listener != null)
				listener.onDone(requestData);
		}
	}

	/**
	 * The path is rebuilt on every call, and every preparation and upload resolves to the same
	 * folder.
	 */
	private File getTempFolderFile() {

		String temp_folder_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + Params.ALVOVAN_TEMP_FOLDER_NAME;

		File tempFolder = new File(temp_folder_path);
		return tempFolder;
	}

	/**
	 * Does nothing when offline or when options are already loaded; otherwise it fetches them in
	 * the background and stores them on the UI thread.
	 */
	public void loadPublishOptions(final Context context) {

		if (!ConnectionManager.isConnectedToInternet(context))
			return;

		if (isPublishOptionsLoaded())
			return;

		new AsyncTask<Object, String, PublishOptionsResponse>() {

			@Override
			protected PublishOptionsResponse doInBackground(Object... params) {
				PublishOptionsResponse poResponse = null;

				try {
					String response = ConnectionManager
							.performSecureGetTo(ConnectionManager
									.getPublishOptionUrl());

					// With no reply, or a reply reporting "Application not found", the last cached
					// response from shared preferences is used instead; with no cache the result
					// is null.
					if (response == null
							|| response.contains("Application not found")) {
						if (SharedPrefManager.getInstance().contains(
								sharedPrefKey.PUBLISH_OPTIONS_RESPONSE
										.getValue())) {
							response = SharedPrefManager
									.getInstance()
									.getString(
											sharedPrefKey.PUBLISH_OPTIONS_RESPONSE
													.getValue());
						} else {
							return null;
						}

					} else {

						// A fresh reply is cached for later fallback, and the FORCE_CLOSE_APP flag
						// is cleared.
						SharedPrefManager.getInstance()
								.putString(
										sharedPrefKey.PUBLISH_OPTIONS_RESPONSE
												.getValue(), response);
						SharedPrefManager.getInstance().putBoolean(
								sharedPrefKey.FORCE_CLOSE_APP.getValue(), false);
					}

					if (response == null) {
						return null;
					}

					Gson gson = new Gson();
					poResponse = gson.fromJson(response,
							PublishOptionsResponse.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
				return poResponse;
			}

			@Override
			protected void onPostExecute(PublishOptionsResponse result) {
				if (result == null) {

					Log.e("UploadCenter", "loadPublishOptions failed");
				} else {
					// This assigns the outer field, not the same-named local used in
					// doInBackground.
					poResponse = result;

					Log.e("UploadCenter", "loadPublishOptions: " + result);
				}
			};

		}.execute();

	}

	public boolean isPublishOptionsLoaded() {
		// Becomes true after the first successful load and is never reset here.
		return poResponse != null;
	}

	public PublishOptionsResponse getPublishOptions() {
		return poResponse;
	}

	/**
	 * Key ID is the reversed map_key followed by hash: map_key "abc" and hash "xyz" give "cbaxyz".
	 * Returns null when options are not loaded or map_key is missing, since the exception is
	 * logged.
	 */
	public String getAWSKey() {
		String key_id = null;
		if (poResponse != null) {
			String map_key, hash;
			try {
				map_key = poResponse.data.map_key;
				map_key = new StringBuilder(map_key).reverse().toString();
				hash = poResponse.data.hash;
				key_id = map_key + hash;

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return key_id;
	}

	/**
	 * Returns the title of the first path whose id is "publish_bucket", or null when there is no
	 * such entry or the options are not loaded.
	 */
	public String getPublishBucket() {
		String bucket = null;
		if (poResponse != null) {
			try {
				for (PublishOptionsResponse.IDStrTitle item : poResponse.data.paths) {
					if (item.id.equals("publish_bucket")) {
						bucket = item.title;
						break;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return bucket;
	}

	/**
	 * The secret is the account's old token reversed, followed by its new token: "123" and "456"
	 * give "321456". Returns null when no one is logged in or an exception is logged.
	 */
	public String getAWSPassword() {
		String secrey_key = null;
		if (LoginManager.getInstance() != null
				&& LoginManager.getInstance().isLoggedIn()) {
			try {
				Account account = LoginManager.getInstance().getCurrentAccount();
				StringBuilder old_token_rev = new StringBuilder(
						account.getOld_token());
				String old_reverse_token = old_token_rev.reverse().toString();
				secrey_key = old_reverse_token + account.getNew_token();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return secrey_key;
	}

	/**
	 * Builds credentials only once and returns true when they already exist; returns false when
	 * either part is unavailable, leaving credentials null so a later call can retry.
	 */
	public boolean createS3Credentials() {
		boolean result = true;


		if (awsCredentials == null) {
			String key_id = getAWSKey();
			String secrey_key = getAWSPassword();

			if (key_id != null && secrey_key != null) {
				awsCredentials = new BasicAWSCredentials(key_id, secrey_key);
			} else {
				result = false;
			}

		}

		return result;
	}
}
