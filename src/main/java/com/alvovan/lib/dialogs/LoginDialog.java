/*
 * Shows a login dialog with three paths: user name and password, Facebook, and Google sign-in.
 * Each path ends in a server request whose listener hides the progress overlay and dismisses the
 * dialog on success, or sends a failure analytics event and shows a toast. onCreate builds the
 * Facebook callback, trackers and Google client before onCreateDialog inflates the layout and
 * setViews wires the widgets, so the callback exists when the Facebook button registers it.
 * Facebook results come back through onActivityResult, and a Graph request then fills the mFb
 * fields that loginWithFacebook checks. The host activity must implement GoogleSignInDelegate and
 * be a GoogleSignInSupportFragmentActivity.
 */
package com.alvovan.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.GoogleSignInDelegate;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.artist.utils.AsyncTask;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.GoogleConnectListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.NewsPopup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This dialog lets the user log in with user name and password, Facebook or
 * Google in places where going to LoginActivity is unwanted.
 */

public class LoginDialog extends DialogFragment implements View.OnClickListener,
		GoogleConnectListener {

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// ////////// Members
	/////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private CallbackManager mCallbackManager;
	/**
	 * Font loaded from the assets in onCreate and later applied to the news popup's views.
	 */
	protected Typeface mTypeface;
	private View mRootView;
	/**
	 * Optional, and notified at most once, because onDetach clears it after calling it.
	 */
	private IOnDetachListener mDetachListener;
	private static final String TAG = LoginManager.class.getSimpleName();

	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private Button mLoginBtn;
	private Button mJoinBtn;
	private Button mForgotPasswordBtn;

	private TextView mOrTextView;
	/**
	 * Defaults to true. setFacebookLoginBtn reads it only while the views are built, so
	 * setEnableFacebookLogin must run before onCreateDialog for a change to show.
	 */
	private boolean mEnableFacebookLogin = true;

	/**
	 * Taken from the host activity in onCreate. Here it is used only to disconnect when the
	 * post-logout flag is found set in onResume.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * The host activity itself, cast in onAttach. The Google sign-in button drives connect and
	 * sign-in through it.
	 */
	private GoogleSignInDelegate mGoogleSignInDelegate;

	/**
	 * Overlay that is shown while a login request runs. It is hidden through
	 * hideProgressBarLayout, which posts the change to the view.
	 */
	private LinearLayout mProgressBarLayout;

	/**
	 * Filled by the Graph callback. allDataExist requires the token, user id and email to be
	 * non-empty before loginWithFacebook contacts the server.
	 */
	private String mFbToken;
	private String mFbUserId;
	private String mFbUserBirthDate;
	private String mFbUserFirstName;
	private String mFbUserLastName;
	private String mFbUserEmail;
	private String mFbUserGender;

	/**
	 * Built in onCreate and registered on the Facebook button in setFacebookLoginBtn, so it must
	 * exist before onCreateDialog runs.
	 */
	private FacebookCallback<LoginResult> mFacebookCallback;
	/**
	 * Both trackers start in onCreate and stop in onStop. The token tracker ignores changes, and
	 * the profile tracker only logs them.
	 */
	private AccessTokenTracker mTokenTracker;
	private ProfileTracker mProfileTracker;

	/**
	 * Replaces any earlier listener. Passing null stops notification.
	 */
	public void setDetachListener(IOnDetachListener detachListener) {
		mDetachListener = detachListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is non-null here because onCreate runs after onAttach.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"font.ttf");
		// Receives Facebook login results that onActivityResult forwards to it.
		mCallbackManager = CallbackManager.Factory.create();
		mFacebookCallback = new FacebookCallback<LoginResult>() {
			public void onSuccess(final LoginResult loginResult) {

				// After a successful Facebook login, this asks the Graph API for the user's own
				// profile with the same access token before logging in to the server.
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object,
									GraphResponse response) {
								try {
									mFbToken = loginResult.getAccessToken()
											.getToken();
									mFbUserId = loginResult.getAccessToken()
											.getUserId();
									// birthday and gender use optString, so a missing field gives
									// an empty string or "o". first_name, last_name and email use
									// getString, so if any of them is missing a JSONException
									// skips loginWithFacebook and the error is only printed.
									mFbUserBirthDate = object
											.optString("birthday");
									mFbUserFirstName = object
											.getString("first_name");
									mFbUserLastName = object
											.getString("last_name");
									mFbUserEmail = object.getString("email");
									mFbUserGender = object.optString("gender", "o");

									loginWithFacebook();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				// Limits the Graph response to the fields the callback reads.
				Bundle parameters = new Bundle();
				parameters.putString("fields",
						"id, first_name, last_name, email, gender, birthday");
				request.setParameters(parameters);
				request.executeAsync();

			}

			// Cancel and error only log, so the dialog stays open and the user can retry.
			public void onCancel() {
				Log.e("LoginActivity", "onCancel");
			}

			public void onError(FacebookException error) {
				Log.e("LoginActivity", "onError: " + error.getLocalizedMessage());
			}
		};
		mTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {
			}
		};

		mProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile,
					Profile currentProfile) {

				Log.e("AlvoVanResult",
						"onCurrentProfileChanged: "
								+ displayMessage(currentProfile));

			}
		};
		mTokenTracker.startTracking();
		mProfileTracker.startTracking();


		// The cast throws ClassCastException if the host is not a
		// GoogleSignInSupportFragmentActivity. onAttach checks only for GoogleSignInDelegate.
		mGoogleApiClient = ((GoogleSignInSupportFragmentActivity) getActivity())
				.getGoogleApiClient();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Sent each time the dialog is built.
		AnalyticsManager.getInstance().sendEvent(
				AnalyticsEvent.FLURRY_LOGIN_DIALOG_OPENED);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent. setViews reads mRootView, so it must be assigned first.
		mRootView = inflater.inflate(R.layout.login_dialog_layout, null);
		setViews();
		builder.setView(mRootView);

		AlertDialog dialog = builder.create();
		// Sets the view again with zero spacing on all four sides so the layout fills the dialog
		// without the builder's default padding.
		dialog.setView(mRootView, 0, 0, 0, 0);
		return dialog;
	}

	private void setCallingLoginWhenDone() {
		mPasswordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// IME_NULL covers the Enter key on a hardware keyboard. Any exception from
						// login goes to Crashlytics instead of crashing. Returning false leaves
						// the editor's default action handling in place.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_NULL) {
							try {
								Log.e("onEditorAction", "trying to login");
								login();
							} catch (Exception ex) {
								Crashlytics.logException(ex);
							}
						}
						return false;
					}
				});
	}

	private void setFacebookLoginBtn() {
		// The callback is registered even when Facebook login is disabled, so it stays attached to
		// the hidden button.
		LoginButton fbAuthButton = ((LoginButton) mRootView.findViewById(R.id.authButton));
		// Binds the button to this fragment so login results reach this fragment's
		// onActivityResult, which passes them on to mCallbackManager.
		fbAuthButton.setFragment(this);
		fbAuthButton.setCompoundDrawables(null, null, null, null);
		fbAuthButton.registerCallback(mCallbackManager, mFacebookCallback);

		if (mEnableFacebookLogin) {
			mOrTextView.setVisibility(View.VISIBLE);
			fbAuthButton.setVisibility(View.VISIBLE);
			fbAuthButton.setFragment(this);
			// Asks for email and birthday, which the Graph callback reads.
			fbAuthButton.setReadPermissions(Arrays.asList("email",
					"user_birthday"));
		} else {
			mOrTextView.setVisibility(View.GONE);
			fbAuthButton.setVisibility(View.GONE);
			// When Facebook login is disabled, any existing Facebook session is logged out as well
			// as the button being hidden.
			com.facebook.login.LoginManager.getInstance().logOut();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------- Functions
	// ----------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------------------------------
	/**
	 * Checks that the user name and password entered by the user are valid
	 * and starts the login then. Otherwise shows an error toast.
	 */
	private void login() {
		// Reads both fields on every attempt, whether it comes from the button or from the
		// keyboard's done action.
		String userName = mUsernameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();

		// For example, user name "a" with password "12345" fails the length rule and shows the
		// toast. With "123456" the overlay appears and the request starts.
		if (validUserNameAndPassword(userName, password)) {
			Log.d(TAG, "Login process starts");
			if (mProgressBarLayout != null) {
				mProgressBarLayout.setVisibility(View.VISIBLE);
			}
			loginWithUserNameAndPassword(userName, password);
		} else {
			showToast(
					getActivity().getResources().getString(
							R.string.missingOrInvalidParameters),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Signs in in the background using the given user name and password.
	 */
	private void loginWithUserNameAndPassword(final String userName,
			final String password) {
		// The analytics event is sent before the background task starts, so it counts attempts
		// rather than successes.
		AnalyticsManager.getInstance().sendEvent(
				AnalyticsEvent.FLURRY_LOGIN_WITH_USER_PASSWORD);
		// LoginManager.login is called from the background task. The listener's UI work reaches
		// the UI thread through runOnUiThread or View.post.
		new com.alvovan.lib.artist.utils.AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				com.alvovan.lib.managers.LoginManager.getInstance().login(
						userName, password, getLoginListener());
				return null;
			}
		}.executeOnExecutor(
				com.alvovan.lib.artist.utils.AsyncTask.SERIAL_EXECUTOR,
				new Void[0]);
	}

	/**
	 * Most callbacks check isAdded first. The response may arrive after the dialog is gone, and
	 * getString needs an attached fragment.
	 */
	private LoginListener getLoginListener() {
		return new LoginListener() {

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				if (isAdded()) {
					hideProgressBarLayout();
					Map<String, String> params = new HashMap<String, String>();
					// The failure text is stored under the PARAM_ALBUM_URL key of the
					// FLURRY_LOGIN_FAILED event.
					params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
							error.toString());
					AnalyticsManager.getInstance().sendEventWithParams(
							AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
					showToast(getString(R.string.couldnt_login_try_later)
							+ ": " + error.toString(), Toast.LENGTH_SHORT);
					Log.e(TAG, getString(R.string.couldnt_login_try_later)
							+ ": " + error.toString());
				}
			}

			@Override
			public void onRequestSucceed(Object object) {
				if (isAdded()) {
					hideProgressBarLayout();
					// The allowing-state-loss variant lets the dismissal go through even after the
					// activity has saved its state.
					dismissAllowingStateLoss();
					AnalyticsManager.getInstance().sendEvent(
							AnalyticsEvent.FLURRY_LOGIN_SUCCEEDED);
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				if (isAdded()) {
					hideProgressBarLayout();
					Map<String, String> params = new HashMap<String, String>();
					params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
							errorMessage);
					AnalyticsManager.getInstance().sendEventWithParams(
							AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
					showToast(getString(R.string.couldnt_login_try_later)
							+ ": " + errorMessage, Toast.LENGTH_SHORT);
					Log.e(TAG, getString(R.string.couldnt_login_try_later)
							+ ": " + errorMessage);
				}
			}

			// No action is taken when the manager reports the user as already logged out.
			@Override
			public void alreadyLoggedOut() {

			}

			@Override
			public void alreadyLoggedIn() {
				try {
					// getResources and getActivity can fail if the fragment has detached. The
					// catch absorbs that and only prints the trace.
					final String infoMsg = LoginDialog.this.getResources()
							.getString(R.string.already_logged_in);
					final Context context = getActivity();

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, infoMsg, Toast.LENGTH_LONG)
									.show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Creates and shows a toast with the text received as a parameter. Used to
	 * show several error messages.
	 * 
	 * @param text
	 *            , the text to show.
	 */
	private void showToast(final String text, final int length) {
		if (getActivity() != null || isAdded()) {
			// Posts to the UI thread, so callers on background or network threads can use this.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), text, length).show();
				}
			});
		}
	}

	/**
	 * Hides progress widget that shown to user in order to indicate that there
	 * is something in progress.
	 */
	private void hideProgressBarLayout() {
		if (mProgressBarLayout != null) {
			// View.post queues the visibility change on the UI thread from any calling thread.
			mProgressBarLayout.post(new Runnable() {

				@Override
				public void run() {
					mProgressBarLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Validating user inserted both user name and password to EditText
	 * containers.
	 * 
	 * @return True if both are not empty and the password has at least 6
	 *         characters, otherwise false.
	 */
	private static boolean validUserNameAndPassword(String userName,
			String password) {
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)
				&& password.length() >= 6;
	}

	/**
	 * Creates a new instance of the {@link WebViewDialog} and shows it
	 * 
	 * @param urlAddress
	 *            , the url to display in the web view
	 * @return If the device have a internet connection
	 */
	public boolean showPopup(String urlAddress) {
		boolean isTrue;
		// Returns false and shows a toast when offline. Otherwise the URL is passed to the web
		// view dialog under the "urlAddress" argument key.
		if (ConnectionManager.isConnectedToInternet(getActivity())) {
			WebViewDialog webviewDialog = new WebViewDialog();
			Bundle bundle = new Bundle();
			bundle.putString("urlAddress", urlAddress);
			webviewDialog.setArguments(bundle);
			webviewDialog.show(getActivity().getFragmentManager(),
					"webviewDialog");
			isTrue = true;
		} else {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();
			isTrue = false;
		}
		return isTrue;

	}

	/**
	 * Create instance of the {@link NewsPopup}.
	 * 
	 * @return Instance of {@link NewsPopup}.
	 */
	private NewsPopup setupNewsPopup() {
		// Get the parent rootView.
		final ViewGroup parentView = ((BaseActivity) getActivity())
				.parentView();
		// Init NewsPopup
		final NewsPopup newsPopup = new NewsPopup(getActivity(), null);
		// Prepared and styled before it is added to the parent view. The listener removes it from
		// that same parent once it disappears.
		newsPopup.prepare();
		// Changing the typeface
		UiUtils.setTypefaceToAllObject(newsPopup, mTypeface);
		// Add the newsPopup to the parentView
		parentView.addView(newsPopup, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Set the popup listener
		newsPopup.setListener(new BasePopup.PopupListener() {

			@Override
			public void popupDidDisappear(BasePopup popup) {
				// Remove the NewsPopup from its parent view
				parentView.removeView(popup);
			}

			@Override
			public void popupDidAppear(BasePopup popup) {
			}
		});
		return newsPopup;
	}

	@Override
	public void onClick(View v) {
		// The login button and the keyboard's done action share the same login path.
		if (v.getId() == R.id.loginBtn) {
			login();

		} else if (v.getId() == R.id.joinBtn) {
			// Hides the keyboard before the web view popup covers the dialog.
			UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
			showPopup(ConnectionManager.getRegisterUrl());
			AnalyticsManager.getInstance().sendEvent(
					AnalyticsEvent.FLURRY_LOGIN_JOIN);

		} else if (v.getId() == R.id.forgotPasswordBtn) {
			super.dismissAllowingStateLoss();
			dismissAllowingStateLoss();
			UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
			showPopup(ConnectionManager.getPasswordRecoverUrl());
			AnalyticsManager.getInstance().sendEvent(
					AnalyticsEvent.FLURRY_LOGIN_FORGOT_PASSWORD);

		}
		// This is a separate if. The Google button's id differs from the three above, so at most
		// one branch runs per click.
		if (v.getId() == R.id.googleSignInButton) {

			// Taps are ignored while a connection is in progress. Otherwise the client disconnects
			// and connects again before signInClicked(true), so each tap starts a fresh
			// connection.
			if (!mGoogleSignInDelegate.isConnecting()) {
				mGoogleSignInDelegate.disconnect();
				mGoogleSignInDelegate.connect();
				mGoogleSignInDelegate.signInClicked(true);

				AnalyticsManager.getInstance().sendEvent(
						AnalyticsEvent.FLURRY_LOGIN_GOOGLE_SIGNIN);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------- Lifecycle / Inherited methods
	// ------------------------------------
	// -----------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without GoogleSignInDelegate fails at attach time rather than on the first tap of
		// the Google button.
		if (!(activity instanceof GoogleSignInDelegate))
			throw new RuntimeException(
					"Activity should implement GoogleSignInDelegate");

		mGoogleSignInDelegate = (GoogleSignInDelegate) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared after firing, so the listener is called once and this fragment stops referring
		// to it.
		if (mDetachListener != null) {
			mDetachListener.onDetached();
			mDetachListener = null;
		}
	}

	private void loginWithFacebook() {
		AnalyticsManager.getInstance().sendEvent(
				AnalyticsEvent.FLURRY_LOGIN_FACEBOOK_SIGNIN);
		// If the token, user id or email is missing, the server call is skipped and the Facebook
		// session is logged out instead.
		boolean shouldLogin = allDataExist();

		if (shouldLogin)
			ContentManager.getInstance().facebookConnect(mFbUserEmail,
					mFbUserId, mFbToken, mFbUserFirstName, mFbUserLastName,
					mFbUserGender, mFbUserBirthDate, new RequestListener() {
						@Override
						public void onRequestGetsVolleyError(VolleyError error) {
							String errorTxt;
							// A null or empty message is reported as an empty string.
							if (TextUtils.isEmpty(error.getMessage())) {
								errorTxt = "";
							} else {
								errorTxt = error.getMessage().toString();
							}

							Map<String, String> params = new HashMap<String, String>();
							params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
									errorTxt);
							AnalyticsManager.getInstance().sendEventWithParams(
									AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
							// The analytics event is sent even when the fragment is detached. Only
							// the toast and log, which call getString, are guarded by isAdded.
							if (isAdded()) {
								showToast(getString(R.string.couldnt_login_try_later)
										+ ": " + errorTxt, Toast.LENGTH_SHORT);
								Log.e(TAG, getString(R.string.couldnt_login_try_later)
										+ ": " + errorTxt);
							}
						}

						@Override
						public void onRequestFailed(String errorMessage) {
							Map<String, String> params = new HashMap<String, String>();
							params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
									errorMessage);
							AnalyticsManager.getInstance().sendEventWithParams(
									AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
							if (isAdded()) {
								showToast(getString(R.string.couldnt_login_try_later)
										+ ": " + errorMessage, Toast.LENGTH_SHORT);
								Log.e(TAG, getString(R.string.couldnt_login_try_later)
										+ ": " + errorMessage);
							}
						}

						@Override
						public void onRequestSucceed(Object object) {
							// Success matches the password path: hide the overlay, dismiss, then
							// send the success event.
							if (isAdded()) {
								hideProgressBarLayout();
								dismissAllowingStateLoss();
								AnalyticsManager.getInstance().sendEvent(
										AnalyticsEvent.FLURRY_LOGIN_SUCCEEDED);
								Log.d(TAG, object.toString());
							}
						}
					});
		else {
			com.facebook.login.LoginManager.getInstance().logOut();
		}
	}

	/***
	 * Checks all data exists for login
	 * 
	 * @return True if the Facebook token, user id and e-mail are not empty.
	 */
	private boolean allDataExist() {
		// Birth date, names and gender are not checked here. Empty values for them are still sent
		// to the server.
		return !TextUtils.isEmpty(mFbToken) && !TextUtils.isEmpty(mFbUserId)
				&& !TextUtils.isEmpty(mFbUserEmail);
	}

	private void closeFacebookSessionAfterUserLoggedOut() {
		// Reads a flag from shared preferences. When it is set, the Facebook session is logged out
		// and the flag is cleared, so this happens once per setting.
		if (SharedPrefManager.getInstance().getBoolean(
				sharedPrefKey.CLOSE_FACEBOOK_SESSION.getValue())) {
			// close the Facebook session
			com.facebook.login.LoginManager.getInstance().logOut();
			SharedPrefManager.getInstance().putBoolean(
					sharedPrefKey.CLOSE_FACEBOOK_SESSION.getValue(), false);
		}
	}

	private void disconnectFromGooglePlusAfterUserLoggedOut() {
		// If mGoogleApiClient is null the flag stays set, so the disconnect is tried again on a
		// later resume.
		if (SharedPrefManager.getInstance()
				.getBoolean(
						sharedPrefKey.DISCONNECT_FROM_GOOGLE_PLUS.getValue())) {
			// disconnect from google plus
			if (mGoogleApiClient != null) {
				mGoogleApiClient.disconnect();
				SharedPrefManager.getInstance().putBoolean(
						sharedPrefKey.DISCONNECT_FROM_GOOGLE_PLUS.getValue(),
						false);
			}
		}
	}

	public void setEnableFacebookLogin(boolean[] enableFacebookLogin) {

		// Only the first element is read, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		boolean actualFBLoginEnablement = enableFacebookLogin[0];

		this.mEnableFacebookLogin = actualFBLoginEnablement;
	}

	@Override
	public void onGoogleSignIn(Person person, String email) {
		// Shows the overlay, then sends the Google profile and email to the server. These
		// callbacks check getActivity rather than isAdded before using resources.
		mProgressBarLayout.setVisibility(View.VISIBLE);

		RequestsManager.getInstance().googleConnectRequest(person, email,
				new RequestListener() {

					@Override
					public void onRequestSucceed(Object object) {
						hideProgressBarLayout();
						dismissAllowingStateLoss();

						Log.d(TAG, "googleConnectRequest succeeded");

					}

					@Override
					public void onRequestGetsVolleyError(VolleyError error) {
						hideProgressBarLayout();
						Map<String, String> params = new HashMap<String, String>();
						params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
								error.toString());
						AnalyticsManager.getInstance().sendEventWithParams(
								AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
						// When the fragment is detached it only logs, because the message text
						// comes from the activity's resources.
						if (getActivity() != null) {
							Toast.makeText(
									getActivity(),
									getActivity()
											.getString(
													R.string.googleconnectrequest_failed_with_volley_error_)
											+ error.toString(),
									Toast.LENGTH_LONG).show();
							Log.e(TAG, getActivity()
									.getString(
											R.string.googleconnectrequest_failed_with_volley_error_)
									+ error.toString());
						} else {
							Log.e(TAG, error.toString());

						}
					}

					@Override
					public void onRequestFailed(String errorMessage) {
						hideProgressBarLayout();
						Map<String, String> params = new HashMap<String, String>();
						params.put(AnalyticsEvent.PARAM_ALBUM_URL.getName(),
								errorMessage);
						AnalyticsManager.getInstance().sendEventWithParams(
								AnalyticsEvent.FLURRY_LOGIN_FAILED, params);
						if (getActivity() != null) {
							Toast.makeText(
									getActivity(),
									getActivity().getString(
											R.string.googleconnectrequest_failed_)
											+ errorMessage, Toast.LENGTH_LONG)
									.show();
							Log.e(TAG, getActivity().getString(
									R.string.googleconnectrequest_failed_)
									+ errorMessage);
						} else {
							Log.e(TAG, errorMessage);
						}

					}
				});
	}

	/**
	 * Google sign-out needs no action in this dialog.
	 */
	@Override
	public void onGoogleSignOut() {
	}

	private void setViews() {
		// All view lookups depend on mRootView, which onCreateDialog assigns just before calling
		// this method.
		mUsernameEditText = (EditText) mRootView
				.findViewById(R.id.loginUserName);
		mPasswordEditText = (EditText) mRootView
				.findViewById(R.id.loginPassword);
		mLoginBtn = (Button) mRootView.findViewById(R.id.loginBtn);
		mJoinBtn = (Button) mRootView.findViewById(R.id.joinBtn);
		mForgotPasswordBtn = (Button) mRootView
				.findViewById(R.id.forgotPasswordBtn);

		mLoginBtn.setOnClickListener(this);
		mJoinBtn.setOnClickListener(this);
		mForgotPasswordBtn.setOnClickListener(this);

		// Looked up before setFacebookLoginBtn and the listeners below, so later code can rely on
		// it.
		mProgressBarLayout = (LinearLayout) mRootView
				.findViewById(R.id.progressBarLayout);

		mOrTextView = (TextView) mRootView.findViewById(R.id.orTextView);

		// Must come after mOrTextView is found, because setFacebookLoginBtn changes its
		// visibility.
		setFacebookLoginBtn();
		mRootView.findViewById(R.id.googleSignInButton).setOnClickListener(
				this);

		// Runs after mPasswordEditText is assigned, which it needs for the listener.
		setCallingLoginWhenDone();

		// Swallows clicks so touches don't pass through the progress overlay
		mRootView.findViewById(R.id.progressBarLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results so the Facebook button's login flow completes and
		// mFacebookCallback fires.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the current account every time the dialog resumes, then applies any pending
		// post-logout cleanup for Facebook and Google.
		LoginManager.getInstance().setCurrentAccount(null);
		closeFacebookSessionAfterUserLoggedOut();
		disconnectFromGooglePlusAfterUserLoggedOut();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The trackers are started only in onCreate, so once stopped here they stay off for this
		// instance.
		mProfileTracker.stopTracking();
		mTokenTracker.stopTracking();
	}
	
    /**
     * Builds the text that the profile tracker logs. A null profile is reported as not logged in.
     */
    private String displayMessage(Profile profile){
        StringBuilder stringBuilder = new StringBuilder();
        if (profile != null){
            stringBuilder.append("Logged In " + profile.getFirstName());
        } else {
            stringBuilder.append("You are not logged in");
        }

        return stringBuilder.toString();
    }
}
