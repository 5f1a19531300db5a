package com.alvovan.lib.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.receivers.GcmBroadcastReceiver;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver on the IntentService worker thread and
 * turns each one into a notification.
 */
public class GcmIntentService extends IntentService {

	public static final String			LOG_TAG				= GcmIntentService.class.getSimpleName();

	/**
	 * Every notification uses this one id, so a new push replaces the one still showing instead of
	 * adding another.
	 */
	public static final int	NOTIFICATION_ID						= 1;
	private NotificationManager	mNotificationManager;
	private NotificationCompat.Builder	mBuilder;

	/**
	 * This constructor is required, and calls the super IntentService(String)
	 * constructor with the name for a worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// A push with empty extras posts nothing, but the wake lock below is still released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message types that
			 * are not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification(getString(R.string.something_went_wrong) + ": " + extras.toString(), "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification(getString(R.string.deleted_messages_on_server_) + extras.toString(), "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// "msg" becomes the notification text; "action", when present, is parsed as a URI
				// and set as the data of the intent that opens the app.
				String msg = extras.getString("msg");
				String action = extras.getString("action");
				sendNotification(msg, action);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String pushMsg,String action) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// No notification is posted when the host package has no SplashScreenActivity.
		Class targetActivityClass = getOpeningActivityClass();
		if(targetActivityClass == null) return;
		try {
			Intent intent = new Intent(this, targetActivityClass);
			if (action != null) intent.setData(Uri.parse(action));

			// Intents with different data URIs count as different to PendingIntent matching, so
			// each action gets its own PendingIntent even with request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.alvovan))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMsg)).setSmallIcon(R.drawable.ic_notification_small)
					.setLargeIcon(getLargeIcon()).setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentText(pushMsg);

			mBuilder.setContentIntent(pendingIntent);

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap getLargeIcon(){
		// Only the "it.alvovan.market" package gets the dedicated large icon; any other host app
		// shows its launcher icon.
		if(getPackageName().equals("it.alvovan.market")){
			return BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification_large);
		}else{
			return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
	}
	
	/**
	 * Finds the activity by name inside the host application's package, so the activity class is
	 * looked up at runtime rather than referenced. Returns null when it is absent.
	 */
	private Class getOpeningActivityClass(){
		Class mainActivityClass = null;
		try {
			mainActivityClass = Class.forName(getPackageName()+".SplashScreenActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return mainActivityClass;
	}
}
