/*
 * Lets the user search web images by text, browse the thumbnails in an endlessly scrolling grid,
 * and pick one, which is returned to the caller as a file path. Each search runs a LoadRunnable on
 * a new thread that calls ImageSearch and posts the results back to the UI thread. There the
 * adapter's list is replaced for a new search or extended for a further page. lastRunnable also
 * works as a busy flag: while it is set, scrolling starts no new page, and it is cleared when a
 * page arrives. Tapping a thumbnail downloads the full image with progress, writes it to a fixed
 * file on external storage and finishes with RESULT_OK; back finishes with RESULT_CANCELED.
 */
package com.alvovan.lib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.alvovan.lib.R;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.websearch.ImageSearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import xmlwise.XmlParseException;

public class ImageFromWebActivity extends BaseActivity {

	private ViewGroup parentView;
	private EditText searchEditText;
	private ProgressBar progressBar;
	private GridView listView;
	/**
	 * Holds pairs of URLs: the first element is loaded when an image is picked, and the second is
	 * shown in the grid cell.
	 */
	private ImageAdapter imageAdapter = new ImageAdapter();
	/**
	 * ARGB_8888 keeps full colour depth for the picked image, unlike the RGB_565 thumbnails.
	 */
	DisplayImageOptions fullImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.considerExifParams(true)
			.resetViewBeforeLoading(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	/**
	 * Query of the current search, reused by the scroll listener to fetch more pages; while it is
	 * empty, scrolling loads nothing.
	 */
	String lastSearch = "";
	/**
	 * Runnable of the search in progress, or null when idle.
	 */
	LoadRunnable lastRunnable = null;
	/**
	 * True while the picked image is still wanted; cancelling the progress dialog clears it so a
	 * late completion is ignored.
	 */
	private boolean loadingFullImage = false;

	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back hides the keyboard and returns a cancelled result instead of finishing plainly.
		finishWithCancel();
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentView = (ViewGroup)mInflater.inflate(R.layout.web_search_layout, null, false);
		setContentView(parentView);

		setupImageLoader();

		progressBar = (ProgressBar)findViewById(R.id.search_progress_bar);
		progressBar.setVisibility(View.INVISIBLE);
		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		searchEditText.setBackgroundResource(R.drawable.edittext_modified_states);

		searchEditText.setImeActionLabel(getString(R.string.Search), KeyEvent.KEYCODE_ENTER);
		// A hardware Enter key-down starts a search here, and the IME Done action starts one in
		// the editor listener below.
		searchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
						(event.getAction() == KeyEvent.ACTION_DOWN))
				{
					String s = searchEditText.getText().toString();
					newSearchWithString(s);
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.e("onEditorAction",""+actionId);
					if (actionId == EditorInfo.IME_ACTION_DONE) {
					String s = searchEditText.getText().toString();
					newSearchWithString(s);
					}
				return false;
			}
		});

		listView = (GridView) findViewById(R.id.gridview);
		listView.setAdapter(imageAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ProgressDialog progressDialog = new ProgressDialog(ImageFromWebActivity.this);
				// Cancelling only clears loadingFullImage; the download keeps running and its
				// bitmap is then dropped in onLoadingComplete.
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						loadingFullImage = false;
					}
				});
				loadingFullImage = true;
				// Stops the running thumbnail loads so the full-size download is not queued behind
				// them.
				ImageLoader.getInstance().stop();
				// The pair's first URL is loaded at ArtistActivity's desired size.
				ImageLoader.getInstance().loadImage(imageAdapter.imageUrls.get(position).first, new ImageSize(ArtistActivity.desiredWidth, ArtistActivity.desiredHeight), fullImageOptions,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
							}

							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason failReason) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageFromWebActivity.this);
								alertDialogBuilder.setTitle(getString(R.string.error));
								String error;
								// Every failure type maps to the same message.
								switch (failReason.getType()) {
									case IO_ERROR:
									case NETWORK_DENIED:
										error = getString(R.string.something_went_wrong);
										break;

									case OUT_OF_MEMORY:
										error = getString(R.string.something_went_wrong);
										break;

									case DECODING_ERROR:
									case UNKNOWN:
									default:
										error = getString(R.string.something_went_wrong);
										break;

								}
								alertDialogBuilder
										.setMessage(error)
										.setCancelable(true)
										.setNegativeButton(R.string.OK, null);
								alertDialogBuilder.create().show();
								loadingFullImage = false;
								progressDialog.cancel();
							}

							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
								// Returns the bitmap only if the user hasn't cancelled the dialog
								// in the meantime.
								if (loadingFullImage == true) {
									finishWithBitmap(bitmap);
								}
								progressDialog.cancel();
							}

							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
								loadingFullImage = false;
								progressDialog.cancel();
							}

						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String s, View view, int current, int total) {
								// Example: 250 of 1000 bytes gives Math.round(25.0) = 25 percent.
								progressDialog.setProgress(Math.round(100.0f * current / total));
							}
						});
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Blocks paging when there is no search yet or a page is still loading, so a burst
				// of scroll events starts only one request.
				if (lastSearch == null || lastSearch.isEmpty() || lastRunnable != null) {
					return;
				}
				// Example: first 10, visible 6, total 20 gives lastInScreen 16; 4 items remain,
				// which is fewer than 6, so the next page starts at offset 20, the current count.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((totalItemCount - lastInScreen) < visibleItemCount)
					startSearchWithRequest(lastSearch, imageAdapter.imageUrls.size());
			}
		});

		checkIntentForSearchWords();
    }

	private void checkIntentForSearchWords() {
		Intent intent  = getIntent();

		// A caller can pass a starting query; it is put in the box with the cursor at the end and
		// searched right away.
		String searchKey = intent.getStringExtra("ARTIST_SEARCH_KEY");
		if (!TextUtils.isEmpty(searchKey)) {
			searchEditText.setText(searchKey);
			searchEditText.setSelection(searchEditText.getText().length());
			newSearchWithString(searchKey);
		}

	}

	/// Setup the ImageLoader
	private void setupImageLoader() {
		// ImageLoader is a process-wide singleton, so it is configured only the first time.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.writeDebugLogs()
					.build();
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * Hides the keyboard, saves the bitmap to the shared output file and returns the file's
	 * absolute path as the "data" extra.
	 */
	public void finishWithBitmap(Bitmap image) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		Intent data = new Intent();

		File outFile = ImageFromWebActivity.getOutputFile();
		// Removes the file from an earlier pick before writing the new one.
		if(outFile.exists()){
			Utils.deleteRecursive(outFile);
		}
		try { // push image to file
			FileOutputStream out = new FileOutputStream(outFile.getAbsolutePath());
			// Compresses at quality 90, in the format Settings chooses.
			image.compress(Settings.getOpacityCompressFormat(), 90, out);
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		data.putExtra("data",outFile.getAbsolutePath());
		setResult(RESULT_OK, data);
		ImageLoader.getInstance().stop();
		finish();
	}

	public void finishWithCancel() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		ImageLoader.getInstance().stop();
		setResult(RESULT_CANCELED);
		finish();
	}

	private void startSearchWithRequest(String request, int offset) {
		// A newer search marks the previous runnable as cancelled so its results are dropped; that
		// thread still runs to the end.
		if (lastRunnable != null) {
			lastRunnable.canceled = true;
			lastRunnable = null;
		}

		lastRunnable = new LoadRunnable();
		lastSearch = request;
		lastRunnable.offset = offset;
		// Each request gets a new thread, which keeps ImageSearch.search off the UI thread.
		new Thread(lastRunnable).start();
	}

	private void newSearchWithString (String str) {
		// Offset 0 marks a new search: the runnable clears the grid and shows the spinner.
		startSearchWithRequest(str, 0);
	}
	

	public static File getOutputFile(){
		// Uses a fixed name, so each pick overwrites the same file; the extension comes from
		// Settings.
		String filename = "alvovan." + Settings.getImageExtension();
		File mediaFile = new File(Environment.getExternalStorageDirectory(), filename);
		return mediaFile;
	}

	//This class shows the web image thumbnails in the GridView
	public class ImageAdapter extends BaseAdapter {

		List<Pair<String, String>> imageUrls = null;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		@Override
		public int getCount() {
			// A null list, as before the first results, gives an empty grid.
			return imageUrls == null ? 0 : imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// New cells are inflated and get their holder in the tag; recycled cells reuse the
			// holder.
			if(view == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			// Loads the pair's second URL as RGB_565, which uses half the memory per pixel of
			// ARGB_8888.
			ImageLoader.getInstance().displayImage(imageUrls.get(position).second, holder.imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.progressBar.setProgress(0);
					holder.progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.progressBar.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					holder.progressBar.setProgress(Math.round(100.0f * current / total));
				}
			});

			return view;
		}

		class ViewHolder {
			ImageView imageView;
			ProgressBar progressBar;
		}

	}

	//This class is responsible for acting as a Runnable on a different thread and kicking off the search task
	public class LoadRunnable implements Runnable {
		/**
		 * Number of results already shown, passed to ImageSearch to get the next page; 0 means a
		 * new search.
		 */
		int offset = 0;
		/**
		 * Set from the UI thread when a newer search replaces this one; it is checked only once,
		 * after the search returns.
		 */
		boolean canceled = false;
		@Override
		public void run() {

			// The grid is cleared on the UI thread because the adapter may only be changed there.
			if (offset == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageAdapter.imageUrls = null;
						imageAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.VISIBLE);
					}
				});
			}

			List<Pair<String, String>> imUrls = null;
			String error = null;
			try {
				// Reads the lastSearch field when the search runs, not a value copied when the
				// runnable was created.
				imUrls = ImageSearch.search(lastSearch, offset);
			} catch (XmlParseException e) {
				error = getString(R.string.something_went_wrong);
				e.printStackTrace();
			} catch (IOException e) {
				error = getString(R.string.something_went_wrong);
				e.printStackTrace();
			}

			// A cancelled runnable drops both its results and its errors.
			if (canceled)
				return;

			if (error != null) {
				final String errorStr = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ImageFromWebActivity.this == null || ImageFromWebActivity.this.isFinishing())
							return;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageFromWebActivity.this);
						alertDialogBuilder.setTitle(R.string.error);
						alertDialogBuilder
							.setMessage(errorStr)
							.setCancelable(true)
							.setNegativeButton(R.string.OK, null);
						alertDialogBuilder.create().show();
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
				return;
			}

			final List<Pair<String, String>> foundUrls = imUrls;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A non-zero offset adds the next page to the list; offset 0 replaces the
					// list.
					if (offset != 0)
						imageAdapter.imageUrls.addAll(foundUrls);
					else
						imageAdapter.imageUrls = foundUrls;

					imageAdapter.notifyDataSetChanged();
					// Clearing lastRunnable lets the scroll listener request pages again.
					lastRunnable = null;
					progressBar.setVisibility(View.INVISIBLE);
				}
			});


		}
	}

}
