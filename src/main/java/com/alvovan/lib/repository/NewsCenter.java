/*
 * Process-wide news queue, created once through initWithContext and reached through getInstance.
 * loadNewsIfNeeded starts at most one background task, no more often than hourly. That task
 * downloads the news JSON, merges the newest entry into the list persisted in ComplexPreferences,
 * and then notifies Observers with the item getNextNew picks. addNotification queues urgent items
 * in memory. Callers remove an item after showing it through removeNew, which persists the list.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.Gson;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;
import com.alvovan.lib.server.NewsResponse.New;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class NewsCenter extends Observable {

	private static final String TAG = NewsCenter.class.getSimpleName();
	private static final String LIST_NEWS_KEY = "LIST_NEWS_KEY";
	private static final String FIRST_LAUNCH_DATE_KEY = "FIRST_LAUNCH_DATE_KEY";
	private static final String LAST_NEWS_DATE_KEY = "FIRST_LAUNCH_DATE_KEY";
	private static final String DATA_SET = "DATA_SET_KEY";

	/**
	 * In-memory queue that getNextNew, removeNew and addNotification all read; updateNews replaces
	 * it with the stored copy.
	 */
	private NewsResponse news;
	private static NewsCenter sharedNewsCenter = null;
	/**
	 * Non-null while a background load is running; loadNewsIfNeeded uses it to stop a second one
	 * from starting.
	 */
	private LongOperation longOperation;
	/**
	 * Time in seconds since the epoch at which the last load was started; it starts at zero, so
	 * the first eligible call always loads.
	 */
	private Long lastCheck = 0L;

	/**
	 * App-package-named preferences, used only for the LAST_NEWS_LAUNCH timestamp.
	 */
	SharedPreferences mPrefs;

	private static final String LAST_NEWS_LAUNCH = "LAST_NEWS_LAUNCH";

	private NewsCenter(Context context) {
		if (news == null) {
			news = new NewsResponse();
		}
		if (news.data == null) {
			news.data = new ArrayList<New>();
		}
		mPrefs = context.getSharedPreferences(context.getApplicationContext()
				.getPackageName(), Context.MODE_PRIVATE);

	}

	/**
	 * Returns null until initWithContext has run.
	 */
	public static NewsCenter getInstance() {
		return sharedNewsCenter;
	}

	public static void initWithContext(Context context) {
		sharedNewsCenter = new NewsCenter(context);
	}

	public static boolean exists() {
		if (sharedNewsCenter != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized because the background task's onPostExecute also calls it; the result may be
	 * null when the queue is empty or the time check fails.
	 */
	public synchronized New getNextNew() {
		New nextNew = null;

		if (news != null && news.data != null) {
			boolean sendUrgent = isNotificationInQueue();
			if (isMoreThanDayFromLastLaunch()) {
				Log.i(TAG, "getNextNew more 24h");
			} else {
				Log.i(TAG, "getNextNew less 24h");
			}

			if (isMoreThanDayFromLastLaunch() || sendUrgent) {
				Date minDate = new Date();

				for (New everyNew : news.data) {
					if (minDate.after(everyNew.formattedDate)) {
						if (sendUrgent) {
							if (everyNew.urgent) {
								minDate = everyNew.formattedDate;
							}
						} else {
							minDate = everyNew.formattedDate;
						}
					}
				}

				// Returns the first item in list order, or the first urgent one when any urgent
				// item is queued; for example, with the list [news, urgent], it returns the urgent
				// item.
				for (New everyNew : news.data) {
					if (sendUrgent && !everyNew.urgent) {
						continue;
					} else {
						nextNew = everyNew;
						break;
					}
				}
			}
		} else {
			Log.i(TAG, "getNextNew news is null");
		}

		return nextNew;
	}

	/**
	 * Removal relies on the list's equals matching, then the whole list is written back to
	 * storage.
	 */
	public void removeNew(New item) {
		if (item != null && news != null && news.data != null) {
			if (item.urgent)
				Log.e(TAG, "removeNew removing notification :" + item.pub_date);
			else
				Log.e(TAG, "removeNew removing new :" + item.pub_date);
			news.data.remove(item);
			putStoredNews(news);
		} else {
			Log.e(TAG, "removeNew item or existing news is null");
		}
	}

	public void loadNewsIfNeeded() {
		// isMoreThanDayFromLastLaunch rewrites the stored launch timestamp whenever it returns
		// true, so calling it here has a side effect.
		if (longOperation == null && isMoreThanDayFromLastLaunch()) {
			Long tsLong = System.currentTimeMillis() / 1000;

			// Hourly throttle: with lastCheck at 1000, a call at 4500 gives 900, which is not
			// above 1000, so it is skipped; at 4601 it gives 1001 and runs.
			if ((tsLong - 3600) > lastCheck) {
				lastCheck = tsLong;

				longOperation = new LongOperation();
				longOperation.execute("");
			}
		}
	}

	/**
	 * Adds an urgent item dated now and notifies observers with it; the list is not written to
	 * storage here.
	 */
	public void addNotification(String url) {
		if (news != null && news.data != null) {

			New newobject = new New();
			newobject.formattedDate = new Date();
			newobject.pub_date = null;
			newobject.urgent = true;
			newobject.url = url;

			news.data.add(newobject);
			this.setChanged();
			this.notifyObservers(newobject);
			Log.i(TAG, "NewsCenter addNotification");
		} else {
			Log.i(TAG, "addNotification:NewsCenter system not loaded (news is null)");
		}
	}

	/**
	 * Synchronous HTTP GET, so it must run off the main thread, as LongOperation does.
	 */
	public NewsResponse getNewsJSON() throws IOException {
		final String URL = ConnectionManager.getNewsURL();

		NewsResponse rsp = null;
		HttpClient httpclient = ConnectionManager.getNewHttpClient();
		HttpGet htget = null;
		try {
			htget = new HttpGet(new URI(URL));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		HttpResponse response = httpclient.execute(htget);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads the whole body into memory and decodes it as the platform default charset.
			response.getEntity().writeTo(out);
			out.close();
			String responseString = out.toString();

			try {
				// parseData runs on each item after Gson decoding; if parsing throws, the
				// exception is printed and rsp may be returned null or partly processed.
				rsp = new Gson().fromJson(responseString, NewsResponse.class);
				for (New everyNew : rsp.data) {
					rsp.parseData(everyNew);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Closes the connection.
			Log.e(TAG, "NewsCenter getNewsJSON HttpStatus bad: "
					+ statusLine.getStatusCode());
			// Closes the body stream to free the connection before the error is raised.
			response.getEntity().getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}

		return rsp;
	}

	/**
	 * Reloads the queue from storage before merging, so the persisted list, not the in-memory one,
	 * is the base.
	 */
	public void updateNews() {
		Log.i(TAG, "NewsCenter update news IN");

		NewsResponse jsonNews;

		Date lastJSONDate = null;
		Date lastURLDate = getLastNewsDate();
		news = getStoredNews();

		if (news == null)
			news = new NewsResponse();
		if (news.data == null)
			news.data = new ArrayList<New>();

		Log.i(TAG, "NewsCenter Initial (load db) news block have "
				+ news.data.size() + " items");

		try {
			jsonNews = getNewsJSON();
			Log.i(TAG, "NewsCenter Loaded " + jsonNews.data.size()
					+ " news froms JSON string");

			if (jsonNews == null) {
				return;
			}

		} catch (Exception e) {
			return;
		}

		// Finds the newest date in the downloaded list; because before() is strict, the first item
		// carrying the maximum wins ties.
		for (New everyNew : jsonNews.data) {
			if ((lastJSONDate == null)
					|| (lastJSONDate.before(everyNew.formattedDate))) {
				lastJSONDate = everyNew.formattedDate;
			}
		}

		for (New everyNew : jsonNews.data) {
			// Reference comparison, so it matches the item whose Date object was picked above;
			// that item is copied only if it is newer than the last stored date, or if there is no
			// stored date yet.
			if (everyNew.formattedDate == lastJSONDate) {
				New cp = copyNew(everyNew);

				if (lastURLDate == null) {
					news.data.add(cp);
				} else if (lastURLDate.before(cp.formattedDate)) {
					news.data.add(cp);
				}
			}
		}

		Log.i(TAG, "NewsCenter News block now have " + news.data.size()
				+ " items");

		// The stored last date only moves forward, which keeps the same item from being added
		// again on later loads.
		if (lastJSONDate != null) {
			if ((lastURLDate == null) || (lastJSONDate.after(lastURLDate))) {
				lastURLDate = lastJSONDate;
			}
		}

		if (lastURLDate != null)
			putLastNewsDate(lastURLDate);

		if (news != null)
			putStoredNews(news);
	}

	/**
	 * The first call ever stores the current time and returns true; later calls that return true
	 * also refresh the stored time.
	 */
	public boolean isMoreThanDayFromLastLaunch() {
		boolean moreThanDay = true;
		if (mPrefs.getLong(LAST_NEWS_LAUNCH, -1) < 0) {
			mPrefs.edit().putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis())
					.commit();
		} else {
			long difference = (System.currentTimeMillis() - mPrefs.getLong(
					LAST_NEWS_LAUNCH, -1));

			if (difference < TimeUnit.MILLISECONDS.toMinutes(2)) {
				moreThanDay = false;
			} else {
				mPrefs.edit()
						.putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis())
						.commit();
			}
		}
		return moreThanDay;
	}

	/**
	 * AsyncTask: updateNews runs on a worker thread, and the observer notification runs in
	 * onPostExecute on the main thread.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			updateNews();

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, "NewsCenter onPostExecute notifyObservers");
			NewsCenter.this.setChanged();
			NewsCenter.this.notifyObservers(getNextNew());
			// Cleared last so a new load can start only after observers have been notified.
			longOperation = null;
		}
	}

	// SharedPreferences
	private Date getLastNewsDate() {
		Date result = null;
		// The date is read only after setDataSet has marked it written; getDataSet returns null
		// when the flag was never stored, so null is checked first.
		if (getDataSet() != null && getDataSet() == true) {
			result = (Date) ComplexPreferences.getInstance().getObject(
					FIRST_LAUNCH_DATE_KEY, Date.class);
		}
		return result;
	}

	/**
	 * Writes the date, then the flag, so getLastNewsDate starts returning it.
	 */
	private void putLastNewsDate(Date date) {
		ComplexPreferences.getInstance().putObject(FIRST_LAUNCH_DATE_KEY, date);
		ComplexPreferences.getInstance().commit();
		setDataSet();
	}

	private Boolean getDataSet() {
		Boolean result = (Boolean) ComplexPreferences.getInstance().getObject(
				DATA_SET, Boolean.class);
		return result;
	}

	private void setDataSet() {
		ComplexPreferences.getInstance().putObject(DATA_SET, (Boolean) true);
		ComplexPreferences.getInstance().commit();
	}

	private NewsResponse getStoredNews() {
		NewsResponse result = new NewsResponse();
		result = ComplexPreferences.getInstance().getObject(LIST_NEWS_KEY,
				NewsResponse.class);
		return result;
	}

	private void putStoredNews(NewsResponse response) {
		ComplexPreferences.getInstance().putObject(LIST_NEWS_KEY, response);
		ComplexPreferences.getInstance().commit();
	}

	/**
	 * Shallow field copy; the Date object is shared with the source item.
	 */
	private New copyNew(New source) {
		New newobject = new New();
		newobject.formattedDate = source.formattedDate;
		newobject.pub_date = source.pub_date;
		newobject.urgent = source.urgent;
		newobject.url = source.url;

		return newobject;
	}

	/**
	 * True when any queued item is urgent; getNextNew then serves only urgent items.
	 */
	private boolean isNotificationInQueue() {
		boolean inQueue = false;
		if (news != null && news.data != null) {
			for (New everyNew : news.data) {
				if (everyNew.urgent) {
					inQueue = true;
					Log.i(TAG, "isNotificationInQueue: There notification in queue");
					break;
				}
			}

			if (inQueue == false) {
				Log.i(TAG, "isNotificationInQueue: There no notification in queue");
			}

		} else {
			Log.i(TAG, "isNotificationInQueue: news system not loaded (news is null)");
		}

		return inQueue;
	}
	
	/**
	 * Static helpers that do nothing before initWithContext has created the instance.
	 */
	public static void staticDeleteObserver(Observer observer){
		if (sharedNewsCenter != null) {
			sharedNewsCenter.deleteObserver(observer);
		}
	}
	
	public static void staticAddObserver(Observer observer){
		if (sharedNewsCenter != null) {
			sharedNewsCenter.addObserver(observer);
		}
	}
}
