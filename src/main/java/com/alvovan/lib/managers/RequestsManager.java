/*
 * Sends the app's account, profile, social and content requests to the community server and passes
 * each result to the caller's listener. One shared instance is created by init with a context and
 * read back through getInstance. login and fetchUserInfo make blocking calls through
 * ConnectionManager and parse the JSON by hand. Every other request is built as a Volley request
 * with an inline success listener and error listener, then added to the shared
 * RequestsQueueManager queue. Each success handler first calls checkResponseAndHandleStatus, may
 * store results in LoginManager or ContentManager, and then calls onRequestSucceed, or calls
 * onRequestFailed with the response text; transport errors go to onRequestGetsVolleyError.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.alvovan.lib.R;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.PopoverLoginListener;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.ErrorHandler;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.server.common.AlvovanGsonClassicObjectPostRequest;
import com.alvovan.lib.server.common.AlvovanGsonObjectGetRequest;
import com.alvovan.lib.server.common.AlvovanGsonObjectPostRequest;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.ResultListener;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.server.requests.LoginRequest;
import com.alvovan.lib.server.responses.AuthorResponse;
import com.alvovan.lib.server.responses.ProfileResponse;
import com.alvovan.lib.server.responses.StandardResponse;
import com.alvovan.lib.server.responses.StickersPackResponse;
import com.alvovan.lib.server.responses.UserGameDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestsManager {

    public static final String LOG_TAG = RequestsManager.class.getSimpleName();
    /**
     * Stays null until init runs, so getInstance called before init returns null; once set it is
     * never replaced.
     */
    private static RequestsManager msInstance ;

    /**
     * Context from the first init call, used for string resources, package info and the device id.
     */
    private final Context mContext;



    private RequestsManager(Context context) {
	mContext = context;
    }

    /**
     * Builds the instance on the first call only. Later calls return that same instance and ignore
     * their context argument.
     */
    public static RequestsManager init(Context context) {
	if (msInstance == null) {
	    msInstance = new RequestsManager(context);
	}
	return msInstance;
    }

    public static RequestsManager getInstance() {
	return msInstance;
    }

    /**
     * Posts the credentials with a blocking call and reports to loginListener on the calling
     * thread. On success the "data" object becomes the current Account and LOGGED_IN is broadcast.
     * On failure "data" holds a numeric code that is mapped to a user-facing message.
     */
    public void login(String userName, String password, LoginListener loginListener){
	String URL = null;
	String response = null;

	// When offline the request is never built, and the listener gets the no-connection message.
	if (ConnectionManager.isConnectedToInternet(mContext) ) {
	    URL = ConnectionManager.getLoginApiUrl();
	    HashMap<String, String> post_params = new HashMap<String, String>();

	    post_params.put("auth", userName);
	    post_params.put("password", password);
	    post_params.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        // reg_id is sent only when push registration has already produced a non-empty id;
        // otherwise the field is left out of the form.
        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
		post_params.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
	    }

	    // performPostTo returns the body as a string, so the thread waits here for the whole round
	    // trip.
	    response = ConnectionManager.performPostTo(URL, post_params);

	    // A null body is reported with the generic failure message.
	    if (response == null){
		loginListener.onRequestFailed(mContext.getResources().getString(R.string.something_went_wrong));
	    } else {
		JSONObject jsonObj = null;
		try {
		    jsonObj = new JSONObject(response);
		} catch (JSONException e) {
		    e.printStackTrace();
		    loginListener.onRequestFailed(mContext.getResources().getString(R.string.something_went_wrong));
		    // Returning here keeps the parsing below from running on a null object.
		    return;
		}

		try {
		    // Any "result" other than "success" (case ignored) is read as a failure whose "data"
		    // holds an error code.
		    if (jsonObj.getString("result").equalsIgnoreCase("success")) {
			response = jsonObj.getString("data");
			Account account = new Gson().fromJson(response, Account.class);
			// The account is stored before the broadcast, so LOGGED_IN listeners can already read
			// it.
			LoginManager.getInstance().setCurrentAccount(account);
			LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);

			loginListener.onRequestSucceed(null);
		    } else {
                  // For example, data "1" picks the wrong-password message, and data "7" falls to
                  // default and gives the generic message followed by ": 7". Non-numeric data
                  // throws NumberFormatException, which the outer catch prints without calling the
                  // listener.
                  int errorResult = Integer.parseInt(jsonObj.getString("data"));
                  switch (errorResult) {
                      case 0:
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.incorrect_email_username));
                          break;

                      case 1:
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.the_password_you_entered_is_incorrect_please_try_again));
                          break;

                      case 2:
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.something_went_wrong));
                          break;

                      case 3:
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.reasonFacebookRegisteredUser));
                          break;

                      case 4:
                          // this is an user which hasn't validated his email yet
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.reasonAccountNotActivated));
                          break;

                      default:
                          loginListener.onRequestFailed(mContext.getResources().getString(R.string.something_went_wrong) + ": " + errorResult);
                          break;

                    }

		    }
		} catch (Exception e) {
		    // Also catches a missing "result" or "data" key and Gson parse errors; in all of these
		    // cases no listener method runs.
		    e.printStackTrace();
		}
	    }
	} else {
	    loginListener.onRequestFailed(mContext.getResources().getString(R.string.no_internet_connection));
	}
    }

    /**
     * Update the info of the current user
     */
    public Void fetchUserInfo(UpdateProfileListener listener) {
        // Makes a blocking GET of the current user's profile and parses the same body twice: once
        // with Gson for the unread feeds counter, once as raw JSON for the permission list.
        String profileURL = ConnectionManager.getProfileMeApiUrl();

        Log.e("LearnPlayResult", "profileURL: "+profileURL);
        String profileMeResponse = ConnectionManager.performGetTo(profileURL);
        Log.e("LearnPlayResult", "profileMeResponse: "+profileMeResponse);
        // Gson returns null for a null or empty body, and then the method does nothing and returns
        // null.
        Account parsedAccount = new Gson().fromJson(profileMeResponse, Account.class);
        if (parsedAccount != null) {
            int counters = parsedAccount.getUnreadedFeedsCounter();
            // The counter is copied into the in-memory account. With no logged-in account the
            // method returns before any permissions are read and before the listener is called.
            Account a = LoginManager.getInstance().getCurrentAccount();

            if(a != null)
                a.setUnreadedFeedsCounter(counters);
            else
                return null;

            JSONObject data = null;
            JSONArray permissions;
            try {
                // "data" holds either an error string or the profile object. A string goes to
                // ErrorHandler and ends the call.
                Object rawData = new JSONObject(profileMeResponse).get("data");
                if(rawData instanceof String) {
                    String error = (String) rawData;

                    ErrorHandler.handleError( error );
                    return null;
                } else if (rawData instanceof JSONObject)
                    data = (JSONObject) rawData;
            } catch (JSONException e) {
                // Malformed JSON leaves data null, so the permissions step and the listener are
                // both skipped without notice.
                e.printStackTrace();
            }

            if (data != null) {

                List<Permission> userPermissions;

                try {
                    // Each entry needs product, remaining_quantity and remaining_hours. A missing
                    // key or wrong type throws, goes to onErrorOccurred, and leaves the stored
                    // permission list unchanged.
                    permissions = data.getJSONArray("permissions");
                    userPermissions = new ArrayList<Permission>(permissions.length());
                    JSONObject permissionJson;
                    for (int i = 0; i < permissions.length(); i++) {
                        permissionJson = (JSONObject) permissions.get(i);
                        String product = permissionJson.getString("product");
                        Integer remainingQuantity = permissionJson.getInt("remaining_quantity");
                        Integer remainingHours = permissionJson.getInt("remaining_hours");
                        // create the permission
                        Permission permission = new Permission(product, remainingQuantity, remainingHours);
                        userPermissions.add(permission);
                    }
                    // Replaces the whole permission list in LoginManager, and only then reports
                    // the unread counter to the listener.
                    LoginManager.getInstance().setUserPermissions(userPermissions);

                    if(listener != null) {
                        listener.onProfileFetched(counters);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onErrorOccurred(e);
                    }
                }
            }
        }

        // Always returns null; the Void return type carries no value.
        return null;
    }

    public void loginRequest(String userName, String password, final LoginListener loginListener, final PopoverLoginListener popoverLoginListener) {

        // Unlike login, this path is asynchronous. The URL carries the general query parameters,
        // and the LoginRequest object is handed to the request as its body.
        String url = getFullURL("https://www.learnplay.example/community/api/login", null);
        LoginRequest loginRequest = new LoginRequest(userName, password);

        AlvovanGsonClassicObjectPostRequest<LoginRequest, ProfileResponse> logoutRequest = new AlvovanGsonClassicObjectPostRequest<>(url, loginRequest , ProfileResponse.class,
                new Response.Listener<ProfileResponse>() {
                    @Override
                    public void onResponse(ProfileResponse response) {
                        if (response.checkResponseAndHandleStatus()) {
                            // On a passed status check the profile is cached, and then the
                            // LoginManager account is set to null. No login status is broadcast
                            // from this path.
                            ContentManager.getInstance().setProfile(response.getProfile());
                            Log.d(LOG_TAG, "Response => " + response.toString());

                            LoginManager.getInstance().setCurrentAccount(null);
                            loginListener.onRequestSucceed(response);
                        } else {
                            Log.e(LOG_TAG, "Response => " + response.toString());
                            loginListener.onRequestFailed(response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                loginListener.onRequestGetsVolleyError(error);
            }
        });
        // Queuing returns at once; the listener fires later, when the response or error arrives.
        RequestsQueueManager.getInstance().getRequestQueue().add(logoutRequest);
    }


    public void logoutRequest(final RequestListener requestListener) {
        // Built without getFullURL, so no bundle or version parameters are sent.
        String url = "https://www.learnplay.example/community/api/logout";
        AlvovanGsonObjectGetRequest<StandardResponse> logoutRequest = new AlvovanGsonObjectGetRequest<>(url, StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse response) {
                        if (response.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + response.toString());
                            LoginManager.getInstance().setCurrentAccount(null);// this is for the log out
                            requestListener.onRequestSucceed(response);
                        } else {
                            // Even when the status check fails, the account is cleared and success
                            // is reported. Only this branch also notifies LOGGED_OUT listeners.
                            LoginManager.getInstance().setCurrentAccount(null);
                            requestListener.onRequestSucceed(response);
                            LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_OUT);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(logoutRequest);
    }




    public void getStickersPackRequest(final RequestListener requestListener) {
        String URL = "https://www.learnplay.example/store/api/stickers/";
        // The query is built by ConnectionManager.tokenizeURL instead of getFullURL.
        URL = ConnectionManager.tokenizeURL(URL);

        AlvovanGsonObjectGetRequest<StickersPackResponse> stickersPackRequest = new AlvovanGsonObjectGetRequest<>(URL, StickersPackResponse.class,
                new Response.Listener<StickersPackResponse>() {
                    @Override
                    public void onResponse(StickersPackResponse stickersPackResponse) {
                        if (stickersPackResponse.checkResponseAndHandleStatus()) {
                            // The sticker list is cached in ContentManager before the same list is
                            // passed to the listener.
                            ContentManager.getInstance().setStickerPackList(stickersPackResponse.getStickerPackList());
                            Log.d(LOG_TAG, "Response => " + stickersPackResponse.toString());
                            requestListener.onRequestSucceed(stickersPackResponse.getStickerPackList());
                        } else {
                            Log.e(LOG_TAG, "Response => " + stickersPackResponse.toString());
                            requestListener.onRequestFailed(stickersPackResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        // Sets a 30000 ms timeout, two retries and a backoff multiplier of 1. The timeout stays at
        // 30000 ms on every try, so there are at most three attempts of 30 s each.
        stickersPackRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 2, 1f));
        RequestsQueueManager.getInstance().getRequestQueue().add(stickersPackRequest);
    }

    public void getProfileRequest(final RequestListener requestListener) {

        // With no current account userId is empty and the URL ends at "profile/". Otherwise the
        // account's user_pk is appended, so pk 42 gives "profile/42". This URL does not go through
        // getFullURL.
        String userId = ((LoginManager.getInstance().getCurrentAccount() == null)) ? "" : String.valueOf(LoginManager.getInstance().getCurrentAccount().getUser_pk());
        String url = "https://www.learnplay.example/community/api/profile/" + userId;

        AlvovanGsonObjectGetRequest<ProfileResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, ProfileResponse.class,
                new Response.Listener<ProfileResponse>() {
                    @Override
                    public void onResponse(ProfileResponse profileResponse) {
                        if (profileResponse.checkResponseAndHandleStatus()) {
                            ContentManager.getInstance().setProfile(profileResponse.getProfile());
                            Log.d(LOG_TAG, "Response => " + profileResponse.toString());
                            requestListener.onRequestSucceed(profileResponse.getProfile());
                        } else {
                            Log.e(LOG_TAG, "Response => " + profileResponse.toString());
                            requestListener.onRequestFailed(profileResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
    }


    public void getUserGameDataRequest(final RequestListener requestListener, String albumId) {

        // albumId is put into the path as given; String.format turns a null id into the text
        // "null".
        String url = String.format("https://www.learnplay.example/community/api/album/%s/liked", albumId);
        url = getFullURL(url, null);
        AlvovanGsonObjectGetRequest<UserGameDataResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, UserGameDataResponse.class,
                new Response.Listener<UserGameDataResponse>() {
                    @Override
                    public void onResponse(UserGameDataResponse usedGameDataResponse) {
                        if (usedGameDataResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + usedGameDataResponse.toString());
                            // Only the user game data object reaches the listener, not the whole
                            // response.
                            requestListener.onRequestSucceed(usedGameDataResponse.getUserGameData());
                        } else {
                            Log.e(LOG_TAG, "Response => " + usedGameDataResponse.toString());
                            requestListener.onRequestFailed(usedGameDataResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
        return;
    }


    public void getAuthorOfAGameRequest(final RequestListener requestListener, String albumId) {

        // The base already has a query string, so getFullURL joins its pairs with "&". For
        // example, albumId 5 gives "album/?album_store_id=5&light=1&bundle_id=…&ver=…", with the
        // added pairs in HashMap order.
        String url = String.format("https://www.learnplay.example/community/api/album/?album_store_id=%s&light=1", albumId);
        url = getFullURL(url, null);
        AlvovanGsonObjectGetRequest<AuthorResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, AuthorResponse.class,
                new Response.Listener<AuthorResponse>() {
                    @Override
                    public void onResponse(AuthorResponse usedGameDataResponse) {
                        if (usedGameDataResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + usedGameDataResponse.toString());
                            usedGameDataResponse.getAuthor();
                            // Only the author object is passed to the listener.
                            requestListener.onRequestSucceed(usedGameDataResponse.getAuthor());
                        } else {
                            Log.e(LOG_TAG, "Response => " + usedGameDataResponse.toString());
                            requestListener.onRequestFailed(usedGameDataResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
        return;
    }


    /**
     * A like is a GET on the album's like path. unlikeAlbumRequest uses the same path with an
     * extra unlike=1 parameter.
     */
    public void likeAlbumRequest(final RequestListener requestListener, String albumPk) {

        String url = String.format("https://www.learnplay.example/community/api/album/%s/like", albumPk);
        url = getFullURL(url, null);
        AlvovanGsonObjectGetRequest<StandardResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse standardResponse) {
                        if (standardResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestSucceed(standardResponse);
                        } else {
                            Log.e(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestFailed(standardResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
        return;
    }

    public void unlikeAlbumRequest(final RequestListener requestListener, String albumPk) {

        String url = String.format("https://www.learnplay.example/community/api/album/%s/like", albumPk);

        //add a field
        HashMap<String, String> h = new HashMap<String, String>();
        // This pair is what sets the call apart from likeAlbumRequest; getFullURL merges it with
        // the general parameters.
        h.put("unlike", "1");

        url = getFullURL(url, h);
        AlvovanGsonObjectGetRequest<StandardResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse standardResponse) {
                        if (standardResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestSucceed(standardResponse);
                        } else {
                            Log.e(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestFailed(standardResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);

        return;
    }




    /**
     * Only on a passed status check, requestListener is told first and resultListner second.
     * Failures and Volley errors reach requestListener alone.
     */
    public void followRequest(final ResultListener resultListner, final RequestListener requestListener, String authorId) {

        String url = String.format("https://www.learnplay.example/community/api/profile/%s/follow", authorId);
        url = getFullURL(url, null);
        AlvovanGsonObjectGetRequest<StandardResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse standardResponse) {
                        if (standardResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestSucceed(standardResponse);
                            resultListner.onSuccessResult();
                        } else {
                            Log.e(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestFailed(standardResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
        return;
    }

    public void unfollowRequest(final ResultListener resultListener, final RequestListener requestListener, String authorId) {

        String url = String.format("https://www.learnplay.example/community/api/profile/%s/follow", authorId);


        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // unfollow=1 on the same follow path is the only thing that sets this call apart from
        // followRequest.
        paramsMap.put("unfollow", "1");

        url = getFullURL(url, paramsMap);

        AlvovanGsonObjectGetRequest<StandardResponse> registerRequest = new AlvovanGsonObjectGetRequest<>(url, StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse standardResponse) {
                        if (standardResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestSucceed(standardResponse);
                            resultListener.onSuccessResult();
                        } else {
                            Log.e(LOG_TAG, "Response => " + standardResponse.toString());
                            requestListener.onRequestFailed(standardResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerRequest);
        return;
    }


    /**
     * Signs in or registers with Facebook account data. On success the profile becomes the current
     * Account, LOGGED_IN is broadcast, and then the listener is told.
     */
    public void facebookConnectRequest(String userEmail, String userFbId, String fbToken, String fbFirstName, String fbLastName, String fbGender, String fbBirthDate, final RequestListener requestListener) {

        String url = "https://www.learnplay.example/games/facebookConnect/";

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("email", userEmail);
        postParams.put("facebook_id", userFbId); // user id
        postParams.put("fbToken", fbToken); // token
        postParams.put("first_name", fbFirstName);
        postParams.put("last_name", fbLastName);
        // Only the first character is sent, so "male" becomes "m". fbGender must be non-null and
        // non-empty, or this line throws.
        postParams.put("gender", fbGender.substring(0,1));
        postParams.put("birthdate", fbBirthDate);
        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
		postParams.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
	    }

        // The general parameters go on the URL, while the user fields go in the POST body.
        url = getFullURL(url, null);


		AlvovanGsonObjectPostRequest<ProfileResponse> facebookConnectRequest = new AlvovanGsonObjectPostRequest<>(url, postParams , ProfileResponse.class,
				new Response.Listener<ProfileResponse>() {
					@Override
					public void onResponse(ProfileResponse profileResponse) {
						if (profileResponse.checkResponseAndHandleStatus()) {
							Log.d(LOG_TAG, "Response => " + profileResponse.toString());
							// The account is built by profileObjToAccount, so only the fields
							// copied there are set on it.
							LoginManager.getInstance().setCurrentAccount(profileObjToAccount(profileResponse.getProfile()));
							ContentManager.getInstance().setProfile(profileResponse.getProfile());

							LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                            requestListener.onRequestSucceed(profileResponse);
						} else {
							Log.e(LOG_TAG, "Response => " + profileResponse.toString());
							requestListener.onRequestFailed(profileResponse.toString());
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response Error => " + error.toString());
				requestListener.onRequestGetsVolleyError(error);
			}
		});



        RequestsQueueManager.getInstance().getRequestQueue().add(facebookConnectRequest);

        return;
    }


    /**
     * Maps a Google+ Person into form fields and, on success, updates state and notifies listeners
     * in the same order as facebookConnectRequest.
     */
    public void googleConnectRequest(Person currentPerson, String email, final RequestListener requestListener) {

        String url = "https://www.learnplay.example/community/api/google_connect/";

        String personGooglePlusProfile = currentPerson.getUrl();
        // This is empty when the profile URL has no "+", and then the username field is left out
        // below.
        String userName = getGoogleUsername(personGooglePlusProfile);
        // Sends "m", "f" or "o" instead of the library's numeric gender constant.
        String gender = getGenderAccordingOurServer(currentPerson.getGender());

        String profileImageUrl = currentPerson.getImage().getUrl();
        /*
        Replace the size suffix of the profile image URL with 200
         */
        profileImageUrl = profileImageUrl.substring(0, profileImageUrl.length()-2); // removing the suffix
        profileImageUrl = profileImageUrl.concat("200"); // adding the new suffix


        /*
        Build the params
         */
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("email", email);
        postParams.put("google_id", currentPerson.getId()); // user id
        // Optional fields are left out entirely when empty, instead of being sent blank.
        if (!TextUtils.isEmpty(userName)) // We do not have userName sometime thus we do not write it at all to the params
            postParams.put("username", userName);
        postParams.put("first_name", currentPerson.getName().getGivenName());
        postParams.put("last_name", currentPerson.getName().getFamilyName());
        postParams.put("gender", gender);
        postParams.put("picture", profileImageUrl);
        if (!TextUtils.isEmpty(currentPerson.getTagline())) // We do not have tagline sometime thus we do not write it at all to the params
            postParams.put("bio", currentPerson.getTagline());
        if (!TextUtils.isEmpty(currentPerson.getBirthday())) // We do not have birthday sometime thus we do not write it at all to the params
            postParams.put("birthdate", currentPerson.getBirthday());
        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
		postParams.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
	    }

        url = getFullURL(url, null);


        AlvovanGsonObjectPostRequest<ProfileResponse> googleConnectRequest = new AlvovanGsonObjectPostRequest<>(url, postParams , ProfileResponse.class,
                new Response.Listener<ProfileResponse>() {
                    @Override
                    public void onResponse(ProfileResponse profileResponse) {
                        if (profileResponse.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + profileResponse.toString());
                            LoginManager.getInstance().setCurrentAccount(profileObjToAccount(profileResponse.getProfile()));
                            ContentManager.getInstance().setProfile(profileResponse.getProfile());

                            LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                            requestListener.onRequestSucceed(profileResponse);
                        } else {
                            Log.e(LOG_TAG, "Response => " + profileResponse.toString());
                            requestListener.onRequestFailed(profileResponse.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });



        RequestsQueueManager.getInstance().getRequestQueue().add(googleConnectRequest);

        return;
    }

    /**
     * Returns everything after the first "+", so "…/+abc" gives "abc". A null URL, or one with no
     * "+", gives an empty string.
     */
    private String getGoogleUsername(String personGooglePlusProfile) {
        String username = "";
        if (personGooglePlusProfile != null && personGooglePlusProfile.contains("+")) {
            username = personGooglePlusProfile.substring((personGooglePlusProfile.indexOf("+")+1), personGooglePlusProfile.length());
        }


        return username;
    }

    /**
     * MALE maps to "m", FEMALE to "f", and any other value, including an unknown gender, to "o".
     */
    private String getGenderAccordingOurServer(int gender) {
        String genderAccordingOurServerApiDocumentationDefinition = "";

        switch (gender) {
            case Person.Gender.MALE:
                genderAccordingOurServerApiDocumentationDefinition = "m";
                break;
            case Person.Gender.FEMALE:
                genderAccordingOurServerApiDocumentationDefinition = "f";
                break;
            default:
                genderAccordingOurServerApiDocumentationDefinition = "o";
                break;

        }

        return genderAccordingOurServerApiDocumentationDefinition;
    }

    /**
     * Sends a push registration id together with the device id. Unlike the sign-in calls, it
     * changes no local state.
     */
    public void registerGcmRequest(final String registrationId, final RequestListener requestListener) {

        String url = "https://www.learnplay.example/community/api/gcm/register/";

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("reg_id", registrationId);
        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        // Attach the general params to the URL
        url = getFullURL(url, null);

        AlvovanGsonObjectPostRequest<StandardResponse> registerGcmRequest = new AlvovanGsonObjectPostRequest<>(url, postParams , StandardResponse.class,
                new Response.Listener<StandardResponse>() {
                    @Override
                    public void onResponse(StandardResponse response) {
                        if (response.checkResponseAndHandleStatus()) {
                            Log.d(LOG_TAG, "Response => " + response.toString());
                            requestListener.onRequestSucceed(response);
                        } else {
                            Log.e(LOG_TAG, "Response => " + response.toString());
                            requestListener.onRequestFailed(response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Response => " + error.toString());
                requestListener.onRequestGetsVolleyError(error);
            }
        });

        RequestsQueueManager.getInstance().getRequestQueue().add(registerGcmRequest);

        return;
    }

    /**
     * Merges the general parameters with additionalGetParams; an extra key replaces a general key
     * of the same name. Each pair is then appended as key=value.
     */
    public String getFullURL(String basicUrl, HashMap<String, String> additionalGetParams) {
        String url = null;
        HashMap<String, String> params = new HashMap<>();
        boolean firstItem = true;

        // getGeneralParams always returns two keys, so the loop below runs at least once and url
        // is never returned as null.
        params.putAll(getGeneralParams());

        if (additionalGetParams != null)
            params.putAll(additionalGetParams);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // The first pair is joined with "?", or with "&" if basicUrl already has a query, and
            // the rest with "&". For example, "album/1/like" with unlike=1 gives
            // "album/1/like?bundle_id=…&ver=…&unlike=1", in HashMap order, which is not fixed.
            if (firstItem) {
                url = basicUrl + (basicUrl.contains("?") ? "&" : "?") + key + "=" + value;
                firstItem = false;
            } else {
                url = url + "&" + key + "=" + value;
            }
        }

        return url;
    }

    private HashMap<String, String> getGeneralParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("bundle_id", mContext.getPackageName());
        // getVersionName can return null, and the string concatenation in getFullURL then writes
        // "ver=null".
        params.put("ver", getVersionName());

        return params;
    }

    private String getVersionName() {
        String versionName = null;
        try {
            // Flag 0 asks for no extra package data. On NameNotFoundException the stack trace is
            // printed and null is returned.
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A null profile gives an Account with no fields set rather than null, so callers always get
     * an object. The casts narrow plays count and user pk to int.
     */
    private Account profileObjToAccount(Profile profile) {
        Account account = new Account();

        if (profile != null) {
            account.setUsername(profile.getUserName());
            account.setPicture(profile.getPicture());
            account.setLast_name(profile.getLastName());
            account.setBio(profile.getBio());
            account.setCover_photo(profile.getCoverPhoto());
            account.setRank(profile.getRank());
            account.setPlays_count((int) profile.getPlaysCount());
            account.setOld_token(profile.getOldToken());
            account.setFirst_name(profile.getFirstName());
            account.setUser_pk((int)profile.getUserPk());
            account.setToken(profile.getToken());
            account.setFacebook_id(profile.getFacebookId());
            account.setNew_token(profile.getNewToken());
        }

        return account;
    }


    /**
     * Builds headers for a form-encoded body. The token header is added only when LoginManager
     * exists and has a current account. The device id header is added only when the id is
     * non-empty, and that id is read through ContentManager's context rather than mContext.
     */
    public Map<String, String> getExtraHeaders() {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        if ((LoginManager.getInstance() != null) && (LoginManager.getInstance().getCurrentAccount() != null) ) {
            extraHeaders.put("TINYTOKEN", LoginManager.getInstance().getCurrentAccount().getToken());
        }

        if (!TextUtils.isEmpty(DeviceDataUtils.getDeviceUniqueIdentifier(ContentManager.getInstance().getContext())) ) {
            extraHeaders.put("TINYDEVICEID", DeviceDataUtils.getDeviceUniqueIdentifier(ContentManager.getInstance().getContext()));
        }


        return extraHeaders;
    }
}
