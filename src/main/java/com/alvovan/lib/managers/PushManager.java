/*
 * Registers the device with Google Cloud Messaging and keeps the registration id in shared
 * preferences, together with the app versionCode it was saved under. init creates the one shared
 * instance, and getInstance returns null until init has run. gcmRegistration reads the stored id.
 * If the id is missing or was saved under another versionCode, a background thread asks GCM for a
 * new id and sends it to the backend through RequestsManager. The id and the current versionCode
 * are stored only after the backend reports success. checkPlayServices is a separate check that
 * callers can run first.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.StandardResponse;

public class PushManager {

    private static final String LOG_TAG = PushManager.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static PushManager msInstance;

    private Context mContext;
    private GoogleCloudMessaging mGcm;
    private String mGcmRegistrationId;


    private PushManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first context is kept; later calls return the existing instance and ignore their
     * argument.
     */
    public static PushManager init(Context context) {
        if (msInstance == null) {
            msInstance = new PushManager(context);
        }

        return msInstance;
    }

    public static PushManager getInstance() {

        return msInstance;
    }


    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error is logged and
     * shown as a short toast, while any other error finishes the given activity; both cases return
     * false.
     */
    public boolean checkPlayServices(Activity activityContext) {
        boolean isPlayServicesAvailable = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e(LOG_TAG, "Error: " + mContext.getResources().getString(R.string.googlePlayServicesError)
                        + "Result Code: " + resultCode);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.googlePlayServicesError), Toast.LENGTH_SHORT).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");

                // TODO: What to do when it's not a google device?
                activityContext.finish();
            }
        } else {
            isPlayServicesAvailable = true;
        }
        return isPlayServicesAvailable;
    }


    /*
     * Reads the stored GcmRegistrationId.
     * If no GcmRegistrationId was stored or the application version has changed,
     * a new registration is needed and registerInBackground() is invoked.
     */
    public void gcmRegistration() {
        mGcm = GoogleCloudMessaging.getInstance(mContext);
        mGcmRegistrationId = getGcmRegistrationIdFromGcmServer();

        // A non-empty id was stored under the current versionCode and is reused without any
        // network call.
        if (mGcmRegistrationId.isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * Reads only local preferences. It returns "" when nothing is stored or when the stored
     * versionCode differs, e.g. stored 3 against installed 4 gives "", which makes gcmRegistration
     * register again.
     */
    private String getGcmRegistrationIdFromGcmServer() {
        String registrationId = SharedPrefManager.getInstance().getString(sharedPrefKey.GCM_REGISTRATION_ID.getValue());

        if (registrationId.isEmpty()) {
            Log.e(LOG_TAG, mContext.getResources().getString(R.string.gcmRegistrationIdNotFoundError));
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = SharedPrefManager.getInstance().getInt(sharedPrefKey.APP_VERSION.getValue());
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                Log.i(LOG_TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * A lookup failure for the app's own package is rethrown unchecked, so callers need no checked
     * handling.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {

        // The register call blocks, so it runs on its own thread. gcmRegistration returns at once,
        // and mGcmRegistrationId stays "" until the assignment below finishes.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                    }

                    mGcmRegistrationId = mGcm.register(GCM_SENDER_ID);
                    msg = mContext.getString(R.string.device_registered_gcm_registration_id_) + mGcmRegistrationId;

                    Log.d(LOG_TAG, msg);

                    sendRegistrationIdToBackend();

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(LOG_TAG, "Error getting Registered ID from Google: " + msg);
                }

            }
        });

        thread.start();

    }

    /*
     * Sends the registration ID to our server.
     */
    private void sendRegistrationIdToBackend() {

        // Failures and Volley errors are only logged and leave preferences unchanged, so the id is
        // saved only once the backend has accepted it.
        RequestsManager.getInstance().registerGcmRequest(mGcmRegistrationId, new RequestListener() {

            @Override
            public void onRequestSucceed(Object response) {
                // The success payload is cast to StandardResponse, so any other type throws
                // ClassCastException before the id is stored.
                Log.d(LOG_TAG, ((StandardResponse) response).getResult());
                storeRegistrationId();
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                Log.e(LOG_TAG, errorMessage);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError volleyError) {
                Log.e(LOG_TAG, volleyError.toString());
            }
        });

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        // The version is read when storing, so the saved pair matches what
        // getGcmRegistrationIdFromGcmServer compares on the next launch.
        int appVersion = getAppVersion();
        SharedPrefManager.getInstance().putString(sharedPrefKey.GCM_REGISTRATION_ID.getValue(), mGcmRegistrationId);
        SharedPrefManager.getInstance().putInt(sharedPrefKey.APP_VERSION.getValue(), appVersion);
    }

    /**
     * Returns null before gcmRegistration has run, "" while a registration is pending or after it
     * failed, and the id otherwise.
     */
    public String getGcmRegistrationId() {
        return mGcmRegistrationId;
    }
}
