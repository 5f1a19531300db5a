/*
 * Builds request URLs for the store, community and reports server, sends them with Apache
 * HttpClient, and returns raw response bodies as strings, or null on failure. Each public
 * asynchronous entry point starts a new Thread. That thread calls a private runRequest* builder,
 * which adds bundle_id and ver through tokenizeURL or addNecesaryParamsToURL and then calls
 * performGetTo or performPostTo. JSON replies are parsed with Gson and passed to listener
 * callbacks on that same worker thread. Failed album-played reports are counted per PK in a
 * SharedPreferences file and replayed the next time that PK is played. BUNDLE_ID, VERSION, the
 * logging flags and isStoreActive are mutable statics shared by every caller.
 */
package com.alvovan.lib.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnectionManager {

	public static final String LOG_TAG = ConnectionManager.class.getSimpleName();
	
	/**
	 * Template with a %d placeholder, meant to be filled with String.format.
	 */
	public static final String LIKE_ALBUM_PATH = "api/album/%d/like/$";
	public static final String PROFILE_GAMES_PATH = "games/profile/";
	public static final String IN_APP_PURCHASE_PATH = "store/news/adfree/?product_id=remove_ads";
	public static final String INITIATE_PURCHASE_API_URL = "store/offer/?product_id=";

	// The host for the server REST APIs..
	public static final String 	SERVER_API_BASE_URL = "http://www.kidsplay.example/";
	/**
	 * Most relative path constants below are appended to this base or to the plain one above it,
	 * so they carry no leading scheme or host.
	 */
	public static final String 	SECURED_SERVER_API_BASE_URL = "https://www.kidsplay.example/";
	public static final String	REPORT_PURCHASE_PATH	="store/api/validate_google_purchase/";
	/**
	 * Unlike the relative paths, these constants already hold a full URL and only get query
	 * parameters added to them.
	 */
	public static final String	REPORT_ALBUM			="https://www.kidsplay.example/reports/api/album/";
	public static final String	STICKER_REPORT_PATH		="https://www.kidsplay.example/reports/api/sticker/";
	public static final String	STICKER_REQUEST_PATH	="/store/api/stickers/";
	public static final String 	STORE_API_ALBUM			="https://www.kidsplay.example/store/api/album/";
	public static final String 	STORE_ALBUM				="https://www.kidsplay.example/reports/album/";
	public static final String 	REQUEST_PUBLISH_OPTIONS	="store/api/publish_options/";
	public static final String 	REQUEST_UPLOADED		="store/api/uploaded/";
	public static final String 	REGISTER_PATH			="community/register/";
	public static final String 	RECOVER_PATH			="community/recover/";
	public static final String 	LOGIN_API_PATH			="community/api/login/";
	public static final String  NEWS_PATH				="store/api/news/";
	public static final String  PROFILE_PATH			="community/profile/";
	public static final String 	PROFILE_ME_PATH			="community/api/profile/me/";
	public static final String 	SEARCH_PATH				="search";
	public static final String	FEED_PATH				="games/feed/";
	public static final String	MARKET_PATH				="games/";
	public static final String	REQUEST_ALBUM_DESCRIPTION			="community/api/album/";
	public static final String	REQUEST_ALBUM_DOWNLOAD_PATH			="store/album_download_path/";
	public static final String GET_PROFILE_PATH = "http://www.kidsplay.example/games/profile/" ;
	public static final String GET_ALBUM_PATH = "http://www.kidsplay.example/games/albumStore/";
	/**
	 * Query parameter names, appended by hand as "&name=value" after the bundle_id and ver
	 * parameters.
	 */
	public static final String GAME_CONTENT_PARAMETER = "gameContent";
	public static final String GAME_SCORE_PARAMETER = "gameScore";
	public static final String PLAY_DATE_PARAMETER = "play_date";
	public static final String GAME_SCORE_REPORT = "reports/api/albumScore";
	public static final String REPORT_ALBUM_PLAYED="reports/api/albumPlayed/";
	public static final String BUNDLE_ID_PARAMETER="bundle_id";
	public static final String VERISON_PARAMETER="ver";
	public static final String TOKEN_PARAMETER="token";
	public static final String ALBUM_PK_PARAMETER="album_store_id";
	public static final String ALBUM_UNIQUE_ID_PARAMETER="unique_id";
	
	/**
	 * Mutable and sent as bundle_id by tokenizeURL, addNecesaryParamsToURL and
	 * addNecessaryParamsToURLForWebview.
	 */
	public static String 		BUNDLE_ID="it.alvovan.market";
    /**
     * Starts as null and is concatenated as is, so URLs built before it is set carry "ver=null".
     */
    public static String  VERSION = null ;

	/**
	 * These flags gate most debug and stack-trace output, but several Log calls below ignore them
	 * and always run.
	 */
	public static boolean loggingEnabled = true;
	public static boolean errorLoggingEnabled = true;
	/**
	 * Set to true once a description reply parses; nothing here sets it back to false.
	 */
	public static boolean isStoreActive = false;
	
	/**
	 * Returns at once; the worker thread first handles the current play, then takes and clears the
	 * stored failure count for this PK and retries that many times. Example: the stored count is 2
	 * and the device is offline. The current play is stored, making 3. getStoredPK returns 3 and
	 * resets the count to 0. The loop then sends 3 requests with no connectivity check, and each
	 * failure stores again, so the count ends at 3 if all of them fail.
	 */
	public static void playGameWithPK(final String PK, final Context context) {
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager","playGameWithPK "+PK);
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				playGameWithPKInternal(PK,context);
				// The counter is zeroed here before the retries, so failures inside the loop
				// rebuild it from 0 instead of adding to the old value.
				int storedPKsCount = getStoredPK(PK,context);
				if(ConnectionManager.loggingEnabled)
					Log.d("ConnectionManager","getStoredPK "+storedPKsCount);
				for(int i =0; i< storedPKsCount; i++){
					boolean success = runRequest(PK);
					if(!success)
						storePK(PK, context);
				}
			}
		});
		t.start();
    }

	/**
	 * Fire and forget: the reply is only logged, and a failed score report is neither stored nor
	 * retried.
	 */
	public static void gamePlayedWithPK(final String PK,final String gameContent,final String scoreString,final Context context){
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager","gamePlayedWithPK: "+PK +" content: "+ gameContent+" score: "+scoreString);
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				gamePlayedWithPKInternal(PK, gameContent, scoreString,context);
			}
		});
		t.start();
	}

	/**
	 * Callbacks run on the worker thread started by the request method, so Android UI work must be
	 * posted to the main thread. Null bodies, JSON errors and NullPointerExceptions all end in
	 * descriptionNotReceived.
	 */
	public static interface OnDescriptionListener{
		public void descriptionReceived(DescriptionResponse description);
		public void descriptionNotReceived();
	}
	/**
	 * Has no failure callback, so on a null body, a null parse result or a JSON error nothing is
	 * called.
	 */
	public static interface OnDetailsListener{
		public void detailsReceived(DescriptionResponse description);
	}
	public static interface OnDownloadPathListener{
		public void downloadPathReceived(Response response);
	}

	

	/**
	 * The timestamp has minute precision and uses the device's default time zone and locale.
	 */
	private static void gamePlayedWithPKInternal(String PK,String gameContent,String scoreString,Context context){
		String dateInString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date());
		String runRequestGamePlayed = runRequestGamePlayed(gameContent, scoreString,dateInString,PK);
		Log.d("ConnectionManager","gamePlayedWithPKInternal: "+runRequestGamePlayed);
	}
	
	/**
	 * Makes the same network request as requestAlbumDetails, but reports failure through
	 * descriptionNotReceived.
	 */
	public static void requestAlbumDescription(final String PK,final OnDescriptionListener descriptionListener)
	{

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String runRequestDescriptionWithPK = runRequestDescriptionWithPK(PK);
				if(runRequestDescriptionWithPK == null){
					Log.d("requestAlbumDescription","requestAlbumDescription response are null");
					descriptionListener.descriptionNotReceived();
				}else{
					try {
						// If the body is empty, Gson returns null; with logging on, getDescription
						// then throws and the NullPointerException branch reports not-received. An
						// exception thrown by descriptionReceived itself is caught the same way.
						DescriptionResponse response = new Gson().fromJson(runRequestDescriptionWithPK,DescriptionResponse.class);
						// Set only after a successful parse, before the listener is called.
						isStoreActive = true;
						if(ConnectionManager.loggingEnabled)
							Log.d("requestAlbumDescription","requestAlbumDescription response "+response.getDescription());
						descriptionListener.descriptionReceived(response);
						
					} catch (JsonParseException ex) {
						if (ConnectionManager.errorLoggingEnabled)
							ex.printStackTrace();
						descriptionListener.descriptionNotReceived();
					}
					catch (NullPointerException npe){
						descriptionListener.descriptionNotReceived();
					}
				}
			}
		});
		t.start();
		
	}
	/**
	 * Logs the raw reply at error level every time, and informs the listener only on success.
	 */
	public static void requestAlbumDetails(final String PK,final OnDetailsListener descriptionListener){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String runRequestDescriptionWithPK = runRequestDescriptionWithPK(PK);
				Log.e("AlvoVanResult", "requestAlbumDetails: " +runRequestDescriptionWithPK);
				if(runRequestDescriptionWithPK == null){
					Log.d("requestAlbumDetails","requestAlbumDetails response are null");
				}else{
					try {
						DescriptionResponse response = new Gson().fromJson(runRequestDescriptionWithPK,DescriptionResponse.class);
						if(response == null)
							return;
						if(ConnectionManager.loggingEnabled)
							Log.d("requestAlbumDetails","requestAlbumDetails response "+response.getDescription());
						descriptionListener.detailsReceived(response);
						
					} catch (JsonParseException ex) {
						if (ConnectionManager.errorLoggingEnabled)
							ex.printStackTrace();
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same thread-and-parse pattern as requestAlbumDetails, but the body is parsed as Response and
	 * the URL comes from runRequestAlbumDownloadPath.
	 */
	public static void requestAlbumDownloadPath(final String albumUniqueId,final OnDownloadPathListener downloadPathListener,final boolean isSmartPlay)
	{

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String runRequestDescriptionWithPK = runRequestAlbumDownloadPath(albumUniqueId,isSmartPlay);
				if(runRequestDescriptionWithPK == null){
					Log.d("requestAlbumDownloadPath","requestAlbumDownloadPath response are null");
				}else{
					try {
						Response response = new Gson().fromJson(runRequestDescriptionWithPK,Response.class);
						if(response == null)
							return;
						if(ConnectionManager.loggingEnabled)
							Log.d("requestAlbumDownloadPath","requestAlbumDownloadPath response "+response);
						downloadPathListener.downloadPathReceived(response);
						
					} catch (JsonParseException ex) {
						if (ConnectionManager.errorLoggingEnabled)
							ex.printStackTrace();
					}
				}
			}
		});
		t.start();
		
	}
	
	/**
	 * When offline, the play is stored without any attempt; when online, it is stored only if
	 * runRequest reports failure.
	 */
	private static void playGameWithPKInternal(String PK, Context context) {
		if(isConnectedToInternet(context)){
			boolean succssful = runRequest(PK);
			if(!succssful){
				storePK(PK,context);
			}
		}else{
			storePK(PK,context);
		}
		
		
	}

	/**
	 * Success requires a body that parses to a Response with a non-null result that is not "fail"
	 * in any letter case. Example: {"result":"FAIL"} gives false, {"result":"ok"} gives true, and
	 * a null body or bad JSON gives false.
	 */
	private static boolean runRequest(String PK) {
		String runRequestPlayedWithPK = runRequestPlayedWithPK(PK);
		if(runRequestPlayedWithPK == null){
			if(ConnectionManager.loggingEnabled){
				Log.d("ConnectionManager","Error occurred on PK: "+PK);
			}
			
		}else{
			try {
				Response response = new Gson().fromJson(runRequestPlayedWithPK,Response.class);
				if(ConnectionManager.loggingEnabled)
					Log.d("ConnectionManager","runRequest "+(response!=null&&response.result!=null?response.result:"fail"));
				boolean succssful = false;
				if(response!=null&&response.result!=null&&!response.result.equalsIgnoreCase("fail")){
					succssful = true;
				}
				return succssful;
			} catch (JsonParseException ex) {
				if (ConnectionManager.errorLoggingEnabled)
					ex.printStackTrace();
			}
		}
		return false;
	}


	/**
	 * Increments a per-PK counter in the private "ConnectionManagerPKs" preferences file; commit
	 * writes it synchronously. A PK never stored before starts from 0.
	 */
	private static void storePK(String pK, Context context) {
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager","storePK "+pK);
		SharedPreferences pref = context.getSharedPreferences("ConnectionManagerPKs", Context.MODE_PRIVATE);
		int currentTimes = pref.getInt(pK, 0);
		SharedPreferences.Editor editor = pref.edit();
		int times = currentTimes+1;
		editor.putInt(pK,times); // Storing integer
		editor.commit(); // commit changes
		
	}
	/**
	 * Reads and resets the counter in one step, so each stored failure is handed out once; a
	 * missing key yields 0.
	 */
	private static int getStoredPK(String pK, Context context) {
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager","getStoredPK "+pK);
		SharedPreferences pref = context.getSharedPreferences("ConnectionManagerPKs", Context.MODE_PRIVATE);
		int times = pref.getInt(pK, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(pK,0); // Storing integer
		editor.commit(); // commit changes
		return times;
	}

	/**
	 * Send "Like" request.
	 *
	 * @param PK the id of the album.
	 */
	public static String likeAlbumWithPK(String PK){
		// Blocking: the GET runs on the calling thread and returns the raw body, or null.
		String url = SECURED_SERVER_API_BASE_URL + String.format(PK);
		url = tokenizeURL(url);
		Log.d("ConnectionManager", "runRequestLikeAlbumWithPK "+url);
		return performGetTo(url);
	}
	

	
	/**
	 * Report the playing of an album.
	 *
	 * @param PK the id of the album.
	 */
	private static String runRequestPlayedWithPK(String PK) {
		// A null PK returns null without any network call.
		String response = null;
		if(PK == null)
			response =  null;
		else{
			String url = SECURED_SERVER_API_BASE_URL+REPORT_ALBUM_PLAYED;
			url = tokenizeURL(url);
			// The path ends with "/", so tokenizeURL adds "?bundle_id=B&ver=V", and "&" is then
			// the correct separator for album_store_id.
			url+="&"+ALBUM_PK_PARAMETER+"="+PK;
			Log.d("ConnectionManager", "runRequestPlayedWithPK "+url);
			response = performGetTo(url);
		}
		return response;
	}

	/**
	 * A sticker_id of 0 returns null with no request. Otherwise the URL becomes the report path,
	 * the id, "/", and then the tokenized query.
	 */
	public static String runReportStickerInfo(int sticker_id) {
		String response = null;
		if(sticker_id==0)
		{
			return null;
		}else
		{
			String url = STICKER_REPORT_PATH + sticker_id + "/";
			url = tokenizeURL(url);
			response = performGetTo(url);
		}
		return response;
	}


	/**
	 * The URL getters below only build strings and never touch the network. addNecesaryParamsToURL
	 * adds bundle_id and ver unless "bundle_id" already appears.
	 */
	public static String getLoginApiUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+LOGIN_API_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	
	public static String getProfileMeApiUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+PROFILE_ME_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	

	public static String getRegisterUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+REGISTER_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	public static String getPurchaseReportUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+REPORT_PURCHASE_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	public static String getPasswordRecoverUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+RECOVER_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	
	public static String getPublishOptionUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+REQUEST_PUBLISH_OPTIONS;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	
	public static String getUploadedRequestUrl()
	{
		String url = SECURED_SERVER_API_BASE_URL+REQUEST_UPLOADED;
		url = addNecesaryParamsToURL(url);
		// Appends the token unconditionally, so it needs a logged-in current account; a null
		// account throws a NullPointerException here.
		url+="&token="+LoginManager.getInstance().getCurrentAccount().getToken();
		return url;
	}
	
	/**
	 * Uses the plain base, and tokenizeURL instead of addNecesaryParamsToURL.
	 */
	public static String getFeedURL(){
		String url = SERVER_API_BASE_URL+FEED_PATH;
		url = tokenizeURL(url);
		
		return url;
	}
	public static String getMarketURL(){
		String url = SERVER_API_BASE_URL+MARKET_PATH;
		url = tokenizeURL(url);
		return url;
	}
	
	public static String getNewsURL()
	{
		String url = SECURED_SERVER_API_BASE_URL+NEWS_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	
	public static String getStickerURL()
	{
		String url = SECURED_SERVER_API_BASE_URL+STICKER_REQUEST_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}


	public static String getInAppPurchaseURL(){
		String url = SERVER_API_BASE_URL+IN_APP_PURCHASE_PATH;
		url = tokenizeURL(url);

		return url;
	}
	public static String getProfileURL() {
		// Needs a non-null current account. The user name is inserted into the path as is, between
		// slashes.
		String url = SERVER_API_BASE_URL+PROFILE_PATH+LoginManager.getInstance().getCurrentAccount().getUserName()+"/";
		url = tokenizeURL(url);
		url += "&context=market";
		return url;
	}
	
	
	public static String getProfileURLForProfilePage() {
		// Writes bundle_id=android literally instead of BUNDLE_ID and sends no ver; getToken adds
		// "&token=…" only when a token exists.
		String url = GET_PROFILE_PATH + LoginManager.getInstance().getCurrentAccount().getUserName() + "/?bundle_id=android&context=market"+getToken();
		return url;
	}
	
	
	/**
	 * Returns "" or "&token=…" so callers can concatenate unconditionally. It assumes LoginManager
	 * and its current account are non-null, while runRequestDescriptionWithPK checks both.
	 */
	private static String getToken(){
		String token = "";
		if(!TextUtils.isEmpty(LoginManager.getInstance().getCurrentAccount().getToken())){
			token ="&token="+LoginManager.getInstance().getCurrentAccount().getToken();
		}
		return token;
	}
	
	/**
	 * Report the playing of a game.
	 *
	 * @param gameContent the game content.
	 * @param gameScore the game score
	 * @param dateInString the play date
	 * @param PK the id of the album.
	 */
	private static String runRequestGamePlayed(String gameContent, String gameScore,String dateInString, String PK) {
		String url = SECURED_SERVER_API_BASE_URL+GAME_SCORE_REPORT;
		// After this call the URL already contains "?", so each extra parameter starts with "&".
		url = addNecesaryParamsToURL(url);
		url+="&"+GAME_CONTENT_PARAMETER+"="+gameContent;
		url+="&"+GAME_SCORE_PARAMETER+"="+gameScore;
		url+="&"+PLAY_DATE_PARAMETER+"="+dateInString;
		url+="&"+ALBUM_PK_PARAMETER+"="+PK;
		Log.d("ConnectionManager", "runRequestAlbumDownloadPath "+url);
		return performGetTo(url);
	}

	private static String runRequestAlbumDownloadPath(String unique_id,boolean isSmartPlay) {
		// Uses the plain base, not the secured one.
		String url = SERVER_API_BASE_URL+REQUEST_ALBUM_DOWNLOAD_PATH;
		url = addNecesaryParamsToURL(url);
		url+="&"+ALBUM_UNIQUE_ID_PARAMETER+"="+unique_id;
		// smartplay is sent as a bare key with no value.
		if(isSmartPlay){
			url+="&smartplay";
		}
		Log.d("ConnectionManager", "runRequestAlbumDownloadPath "+url);
		return performGetTo(url);
	}
	
	
	private static String getPurchaseOfferPopupUrl(String productId)
	{
		// The product id goes right after "product_id="; this URL gets no bundle_id, ver or token.
		String url = SECURED_SERVER_API_BASE_URL+INITIATE_PURCHASE_API_URL+productId;
		Log.e("AlvoVanResult",  "getPurchaseOfferPopupUrl url: " +url);
		return url;
	}
	
	public static String getPremiumGameSubscriptionInviteUrl(String productId) {
		String url = getPurchaseOfferPopupUrl(productId);
		Log.e("AlvoVanResult", "getPremiumGameSubscriptionInviteUrl url: " +url);
		return url;
	}
	
	public static String getPremiumSmartPlayGameSubscriptionInviteUrl(String productId) {
		// The base URL already has a query, so "&smartplay" joins it as another parameter.
		String url = getPurchaseOfferPopupUrl(productId)+ "&smartplay";
		Log.e("AlvoVanResult", "getPremiumSmartPlayGameSubscriptionInviteUrl url: " +url);
		return url;
	}
	
	public  static String getPremiumStickerInviteUrl(String productId) {
		String url = getPurchaseOfferPopupUrl(productId);
		Log.e("AlvoVanResult", "getPremiumStickerInviteUrl url: " +url);
		return url;
	}
	
	public static String getPremiumSmartPlayStickerInviteUrl(String productId) {
		String url = getPurchaseOfferPopupUrl(productId)+ "&smartplay";
		Log.e("AlvoVanResult", "getPremiumSmartPlayStickerInviteUrl url: " +url);
		return url;
	}
	
	public static String getPrivateUploadInviteUrl(String productId) {
		String url = getPurchaseOfferPopupUrl(productId);
		Log.e("AlvoVanResult", "getPrivateUploadInviteUrl url: " +url);
		return url;
	}


	/**
	 * Request album description.
	 *
	 * @param PK the PK of the album
	 */
	private static String runRequestDescriptionWithPK(String PK) {
		String url = SECURED_SERVER_API_BASE_URL+REQUEST_ALBUM_DESCRIPTION;
		url = addNecesaryParamsToURL(url);
		// light=1 is always sent with the album id.
		url+= "&"+ALBUM_PK_PARAMETER+"="+PK+"&"+"light="+1;
		// The token is added only when LoginManager, its current account and a non-empty token are
		// all present; otherwise the request goes out anonymously.
		if(LoginManager.getInstance()!=null&&LoginManager.getInstance().getCurrentAccount()!=null&&!TextUtils.isEmpty(LoginManager.getInstance().getCurrentAccount().getToken())){
			url +="&"+TOKEN_PARAMETER+"="+LoginManager.getInstance().getCurrentAccount().getToken();
		}
		
		// The URL is logged through maskToken so the token value does not reach the log.
		Log.d("ConnectionManager", "runRequestDescriptionWithPK "+maskToken(url));
		return performGetTo(url);
	}

	public static String runUploadedRequest(HashMap<String, String> params) {
		String url = getUploadedRequestUrl();
		Log.d("ConnectionManager", "runUploadedRequest "+maskToken(url) +" params: "+params);
		// The token travels in the URL, built by getUploadedRequestUrl, and params are sent as a
		// form body.
		return performPostTo(url,params);
	}

	/**
	 * Hides the value of the token parameter so it does not end up in the log.
	 */
	private static String maskToken(String url) {
		if (url == null)
			return null;
		// Replaces each "token=" value up to the next "&" or the end. Example:
		// "a?x=1&token=abc&y=2" becomes "a?x=1&token=***&y=2".
		return url.replaceAll("token=[^&]*", "token=***");
	}

	/**
	 * Checks if is connected to internet.
	 *
	 * @param con the con
	 * @return true, if is connected to internet
	 */
	public static boolean isConnectedToInternet(Context con) {

		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Returns true as soon as any network reports CONNECTED; a null manager or null array
			// gives false.
			NetworkInfo[] netInfos = cm.getAllNetworkInfo();
			if (netInfos != null) {
				for (int i = 0; i < netInfos.length; i++)
					if (netInfos[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
			}
		}
		return false;
    }


	public static String tokenizeURL(String url){
		String suffix = "";
		// Needs a non-empty url; for "" the substring call throws StringIndexOutOfBoundsException.
		String lastChar = url.substring(url.length() - 1, url.length());
		if (!lastChar.equals("/"))
			suffix = "/";
		// Always starts the added part with "?". Example: ".../games" becomes
		// ".../games/?bundle_id=B&ver=V".
		return url + suffix + "?bundle_id=" + BUNDLE_ID+"&ver="+VERSION;
	}
	
	public static String addNecesaryParamsToURL(String url){
		// Skips the URL when "bundle_id" appears anywhere in it, so bundle_id and ver are never
		// added twice.
		int indexOfBundleID=url.indexOf("bundle_id");
		if(indexOfBundleID<=-1)
		{
			int indexOfQM=url.indexOf("?");
			String separator="?";
			if(indexOfQM>-1)
			{
				separator="&";
			}
			// Example: ".../login/" becomes ".../login/?bundle_id=B&ver=V", and ".../x?a=1"
			// becomes ".../x?a=1&bundle_id=B&ver=V".
			url=url+separator+"bundle_id=" + BUNDLE_ID+"&ver="+VERSION;
		}
		return url;
	}

	public static String addNecessaryParamsToURLForWebview(String url) {
		int indexOfBundleID=url.indexOf("bundle_id");
		if(indexOfBundleID<=-1)
		{
			int indexOfQM=url.indexOf("?");
			String separator="?";
			if(indexOfQM>-1)
			{
				separator="&";
			}
			// Same rule as addNecesaryParamsToURL, but ver is left out.
			url=url+separator+"bundle_id=" + BUNDLE_ID;
		}
		return url;
	}
	
	/**
	 * Perform a GET action for data retrieval and return the data in String.
	 *
	 * @param url the target server URL.
	 * @return the String reply from the server.
	 */
	public static String performGetTo(String url) {
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager", "GET to " + maskToken(url));
		// Blocking, with a new client on every call. On Android, a call from the main thread
		// raises NetworkOnMainThreadException, which the catch below turns into null.
		HttpClient httpclient = new DefaultHttpClient();
		String userAgent = ContentManager.getInstance().getUserAgent();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				userAgent);
		HttpGet httpget = new HttpGet(url);

		// Extra headers from RequestsManager are applied with setHeader, so each one replaces any
		// earlier header of the same name.
		Map<String, String> headers = RequestsManager.getInstance().getExtraHeaders();
		Set<Entry<String, String>> entrySet = headers.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			httpget.setHeader(key, value);
		}

		try {

			// Execute HTTP GET Request
			HttpResponse response = httpclient.execute(httpget);
			// Only the status line is logged; an error status still returns its body as a normal
			// string.
			Log.i(LOG_TAG, response.getStatusLine().toString());
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				InputStream instream = resEntity.getContent();
				String convertStreamToString = ConnectionManager
						.convertStreamToString(instream);
				instream.close();
				if (loggingEnabled)
					Log.d("ConnectionManager", "Response " + convertStreamToString);
				return convertStreamToString;
			}

		} catch (Exception e) {
			if(errorLoggingEnabled){
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
			}
		}
		// Reached on any exception, or when the response has no entity.
		return null;
	}

	public static String performSecureGetTo(String url) {
		if(ConnectionManager.loggingEnabled)
			Log.d("ConnectionManager", "Secure GET to " + maskToken(url));
		
		// Any URL without "https" in it falls back to performGetTo.
		if(!url.contains("https")){
			return performGetTo(url);
		}

		HostnameVerifier hnv = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Register the "https" protocol scheme with the SSL socket factory.
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier((X509HostnameVerifier) hnv);
		// Only the https scheme on port 443 is registered, so this client cannot open plain http
		// connections.
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		ClientConnectionManager cm = new SingleClientConnManager(
				mHttpClient.getParams(), schemeRegistry);
		// Rebuilds the client around the single-connection manager while keeping the first
		// client's params. Unlike performGetTo, no user agent is set.
		mHttpClient = new DefaultHttpClient(cm, mHttpClient.getParams());
		// Sets the process-wide default hostname verifier for HttpsURLConnection, which also
		// affects connections made outside this class.
		HttpsURLConnection.setDefaultHostnameVerifier(hnv);

		HttpGet httpget = new HttpGet(url);


		Map<String, String> headers = RequestsManager.getInstance().getExtraHeaders();
		Set<Entry<String, String>> entrySet = headers.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			httpget.setHeader(key, value);
		}
		try {

			// Execute HTTP GET Request
			HttpResponse response = mHttpClient.execute(httpget);
			Log.i(LOG_TAG, response.getStatusLine().toString());
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				InputStream instream = resEntity.getContent();
				String convertStreamToString = ConnectionManager
						.convertStreamToString(instream);
				instream.close();
				if (loggingEnabled)
					Log.d("ConnectionManager", "Response " + convertStreamToString);
				return convertStreamToString;
			}

		} catch (Exception e) {
			if(errorLoggingEnabled){
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Perform a POST action for data retrieval and return the data in String.
	 *
	 * @param url the target server URL.
	 * @return the String reply from the server.
	 */

	public static String performPostTo(String url,HashMap<String, String> params) {

        // Iteration order of a HashMap is unspecified, so form fields can appear in any order.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for(String key : params.keySet()){
		nameValuePairs.add(new BasicNameValuePair(key,params.get(key)));
        }        
        String performPostTo=null;
		try {
			// The form body is encoded as UTF-8; an UnsupportedEncodingException leaves the result
			// null.
			performPostTo = performPostTo(url, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return performPostTo;
	}
	

    /**
     * Perform a POST action for data retrieval and return the data in String.
     *
     * @param url the target server URL.
     * @return the String reply from the server.
     */

    private static String performPostTo(String url,HttpEntity params) {
    		
        // Lifts StrictMode limits on the calling thread so the POST can run even on the main
        // thread; the relaxed policy stays on that thread after this returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        if(ConnectionManager.loggingEnabled)
            Log.d("ConnectionManager", "POST to " + maskToken(url));
        String userAgent = ContentManager.getInstance().getUserAgent();
        // The client from getNewHttpClient already carries the user agent; setting it again here
        // overrides it with the same value.
        HttpClient httpclient = ConnectionManager.getNewHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        HttpPost httpPost = new HttpPost(url);
        Map<String, String> headers = RequestsManager.getInstance().getExtraHeaders();
        Set<Entry<String, String>> entrySet = headers.entrySet();
        for (Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            httpPost.setHeader(key, value);
        }

        httpPost.setEntity(params);

        try {

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);
            if(ConnectionManager.loggingEnabled)
                Log.i(LOG_TAG, response.getStatusLine().toString());
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {

                InputStream instream = resEntity.getContent();
                String convertStreamToString = ConnectionManager.convertStreamToString(instream);
                instream.close();
                if(ConnectionManager.loggingEnabled)
                    Log.d("ConnectionManager", "Response "+convertStreamToString);
                return convertStreamToString;
            }

        } catch (Exception e) {
            if (ConnectionManager.errorLoggingEnabled)
                e.printStackTrace();
        }
        // Reached on any exception, or when the response has no entity.
        return null;
    }
	/**
	 * Convert the response stream to String.
	 *
	 * @param is the response stream
	 * @return the response String object.
	 */
	public static String convertStreamToString(InputStream is) {
		// Decodes with the platform default charset and rejoins lines with "\n", so "\r\n" endings
		// become "\n" and any non-empty result ends with a newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		}
		catch (IOException e) {
			// On a read error, the text read so far is still returned.
			if (ConnectionManager.errorLoggingEnabled)
				e.printStackTrace();
		}
		finally {
			try {
				// The stream is closed here, so the extra close by callers has nothing left to
				// close.
				is.close();
			}
			catch (IOException e) {
				if (ConnectionManager.errorLoggingEnabled)
					e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	
	public static HttpClient getNewHttpClient() {
	    try {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Loading with null input and a null password yields an empty key store, which is
	        // passed to MySSLSocketFactory.
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

			String userAgent = ContentManager.getInstance().getUserAgent();
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

	        // The thread-safe connection manager lets one client serve concurrent requests; http
	        // uses port 80 and https port 443.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        DefaultHttpClient mHttpClient = new DefaultHttpClient(ccm, params);

	        return mHttpClient;
	    } catch (Exception e) {
	        // Any setup failure falls back to a plain DefaultHttpClient, which has no custom
	        // socket factory or user agent.
	        return new DefaultHttpClient();
	    }
	}

}
