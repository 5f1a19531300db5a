/*
 * Keeps a game's store metadata, fills it from the server's album details and drives the download.
 * Either initiateDownload method asks ConnectionManager for album details, and its listener copies
 * the reply into the fields and then calls requestDownloadPath. A successful path reply is stored
 * in filePath, and downloadAlbum then hands this object to Repository. The premium listener first
 * checks auto-game status, price, login and permissions, and posts EventBus events when the user
 * must log in or subscribe. Separately, the share image is fetched as a bitmap by the
 * StateObservable loading task, with Repository registered as an observer.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.purchase.events.AskMonetizationLoginEvent;
import com.alvovan.lib.purchase.events.FetchPermissionsErrorEvent;
import com.alvovan.lib.purchase.events.InitiatePremiumGameSubscriptionEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.Response;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GameMetaInfo extends StateObservable{
    private static final String TAG = GameMetaInfo.class.getSimpleName();

    /**
     * Starts as true and is overwritten only when a details reply arrives.
     */
    @Expose
    public boolean editable = true;

    @Expose
    public boolean is_free;

    @Expose
    public String authorId;

    @Expose
    public String albumId;

    @Expose
    public String productId;

    @Expose
    public String transactionId;

    @Expose
    public String storePk;

    @Expose
    public String filePath;

    @Expose
    public Long rank;

    @Expose
    public Long play_count;

    @Expose
    public Long likes_count;

    @Expose
    public String shareImage;
    private Bitmap shareImageBitmap;

    @Expose
    public String age;

    @Expose
    public boolean is_public;

    @Expose
    public float price;

    /**
     * The author kept as Gson JSON text: setAuthor writes it and getAuthor parses it back.
     */
    @Expose
    private String mAuthorAsString;

    @Expose
    public String overridenTitle;

    @Expose
    public String overridenSubject;

    @Expose
    public String overridenBody;

    @Expose
    public String version;

    @Expose
    public String apple_product_id;

    @Expose
    public String category;

    @Expose
    public String description;

    @Expose
    public String language;

    @Expose
    public boolean editedButNotUploaded;

    public GameMetaInfo(){}

    /**
     * Copies the identity, author, override texts, version, category, language and description.
     * Counts, price, flags, share image, age and apple_product_id are not copied, so editable is
     * back to true and is_free to false.
     */
    public GameMetaInfo(GameMetaInfo gameMetaInfoBuilder) {
        this.filePath = gameMetaInfoBuilder.filePath;

        this.productId = gameMetaInfoBuilder.productId;
        this.transactionId = gameMetaInfoBuilder.transactionId;
        this.storePk = gameMetaInfoBuilder.storePk;
        this.authorId = gameMetaInfoBuilder.authorId;
        this.albumId = gameMetaInfoBuilder.albumId;
        this.mAuthorAsString = gameMetaInfoBuilder.mAuthorAsString;

        this.overridenTitle = gameMetaInfoBuilder.overridenTitle;
        this.overridenSubject = gameMetaInfoBuilder.overridenSubject;
        this.overridenBody = gameMetaInfoBuilder.overridenBody;

        this.version = gameMetaInfoBuilder.version;

        this.category = gameMetaInfoBuilder.category;
        this.language = gameMetaInfoBuilder.language;
        this.description = gameMetaInfoBuilder.description;
    }

    /**
     * transactionId gets a fixed literal here, not a value from the server.
     */
    public GameMetaInfo(String storePk) {
        this.storePk = storePk;
        this.transactionId = "transactionId";
    }

    public String getAppleProductId(){
        return apple_product_id;
    }

    public void setAppleProductId(String product) {
        apple_product_id = product;
        Log.e(TAG, "setAppleProductId: "+product);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return super.toString() +
                "[" + filePath + ", "
                + productId + ", "
                + transactionId + ", "
                + storePk + ", "
                + authorId + "]";
    }

    public void initiateDownload(){
        Log.d(TAG, "initiateDownload");
        // The general listener requests a download path with no login or payment checks.
        ConnectionManager.requestAlbumDetails(storePk, buildGeneralGamesDetailsListener());
    }

    public void initiateDownloadWithPremiumStatusChecking(){
        Log.d(TAG, "initiateDownloadWithPremiumStatusChecking");
        // The premium listener may stop before downloading and post a login or subscription event
        // instead.
        ConnectionManager.requestAlbumDetails(storePk, buildPremiumGamesDetailsListener());

    }

    @NonNull
    public ConnectionManager.OnDetailsListener buildPremiumGamesDetailsListener() {
        return new ConnectionManager.OnDetailsListener() {
            @Override
            public void detailsReceived(DescriptionResponse details) {
                setAppleProductId(details.data.apple_product_id);
                // Needs the reply to contain an author with a user_pk, because toString is called
                // on it directly.
                setAuthorId(details.data.album.fields.author.user_pk.toString());
                Integer pk = details.data.album.pk;
                // With no album pk in the reply, albumId keeps its previous value.
                if (pk != null) {
                    setAlbumId(pk.toString());
                }
                setAuthor(details.data.album.fields.author);
                setProductId(details.data.album.fields.unique_id);
                setShareImage(details.data.album.fields.share_image);
                setEditableFlag(details.data.editable);
                setVersion(details.data.album.fields.version);
                setIsFree(details.data.is_free);
                setPrice(details.data.price);
                setProductId(details.data.album.fields.unique_id);
                // Auto games skip the free and paid checks, and the path request carries the
                // smart-play flag set to true.
                if (PlayForeverManager.isAutoGame(storePk)) {
                    requestDownloadPath(true);
                } else {
                    // Free game: log the play click with the album id, then request the path
                    // straight away.
                    if (is_free){
                        Map<String, String> params = new HashMap<>();
                        params.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), getAlbumId());
                        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_WEBVIEW_PLAY_BUTTON_CLICKED, params);
                        requestDownloadPath(false);
                    }else{
                        Map<String, String> params = new HashMap<>();
                        params.put(AnalyticsEvent.PARAM_ALBUM_ID.getName(), getAlbumId());
                        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_WEBVIEW_BUY_GAME_CLICKED, params);
                        // Paid and logged in: the profile is fetched again so the permission check
                        // below works on current data.
                        if(LoginManager.getInstance().isLoggedIn()){
                            RequestsManager.getInstance().fetchUserInfo(new UpdateProfileListener() {
                                @Override
                                public void onProfileFetched(int statusCode) {
                                    // apple_product_id was set at the top of this callback, so the
                                    // check uses the product id from this same reply.
                                    if(LoginManager.getInstance().isUserHasPermissionsForPremiumGame(GameMetaInfo.this.apple_product_id)){
                                        requestDownloadPath(false);
                                    }else{
                                        // Without permission the object is handed to whoever
                                        // subscribes to this event to start a subscription.
                                        EventBus.getDefault().post(new InitiatePremiumGameSubscriptionEvent(GameMetaInfo.this));
                                    }
                                }

                                @Override
                                public void onErrorOccurred(Exception error) {
                                    // A failed profile fetch ends the flow with an error event
                                    // carrying only the exception message.
                                    EventBus.getDefault().post(new FetchPermissionsErrorEvent(error.getMessage()));
                                }
                            });
                        }else{
                            // Not logged in: the object is handed on so the login request can name
                            // which game it is for.
                            EventBus.getDefault().post(new AskMonetizationLoginEvent(GameMetaInfo.this));
                        }
                    }
                }
            }
        };
    }

    @NonNull
    public ConnectionManager.OnDetailsListener buildGeneralGamesDetailsListener() {
        return new ConnectionManager.OnDetailsListener() {
            @Override
            public void detailsReceived(DescriptionResponse details) {
                setAppleProductId(details.data.apple_product_id);
                setAuthorId(details.data.album.fields.author.user_pk.toString());
                Integer pk = details.data.album.pk;
                if (pk != null) {
                    setAlbumId(pk.toString());
                }
                setAuthor(details.data.album.fields.author);
                setProductId(details.data.album.fields.unique_id);
                setShareImage(details.data.album.fields.share_image);
                setEditableFlag(details.data.editable);
                setVersion(details.data.album.fields.version);
                setIsFree(details.data.is_free);
                setPrice(details.data.price);
                setProductId(details.data.album.fields.unique_id);
                // Unlike the premium listener, this one goes on to the download every time.
                requestDownloadPath(false);
            }
        };
    }

    /**
     * A null shareImage stands for "details not fetched yet", so a second call after a reply does
     * nothing. This reply also fills rank, play and like counts, but sets no apple_product_id and
     * starts no download.
     */
    public void requestAlbumDetails() {
        if (shareImage == null) {
            ConnectionManager.requestAlbumDetails(storePk, new ConnectionManager.OnDetailsListener() {
                @Override
                public void detailsReceived(DescriptionResponse details) {
                    setAuthorId(details.data.album.fields.author.user_pk.toString());
                    Integer pk = details.data.album.pk;
                    if (pk != null) {
                        setAlbumId(pk.toString());
                    }
                    setAuthor(details.data.album.fields.author);
                    setProductId(details.data.album.fields.unique_id);
                    setRank(details.data.rank);
                    setPlayCount(details.data.play_count);
                    setIsFree(details.data.is_free);
                    setEditableFlag(details.data.editable);
                    setPrice(details.data.price);
                    setLikesCount(details.data.likes_count);
                    setShareImage(details.data.album.fields.share_image);
                    setVersion(details.data.album.fields.version);
                }
            });
        }
    }

    /**
     * Requesting for download path
     */
    private void requestDownloadPath(boolean isSmartPlay) {
        // productId must already be set, which the details listeners do before they call this.
        ConnectionManager.requestAlbumDownloadPath(productId,
                new ConnectionManager.OnDownloadPathListener() {
                    @Override
                    public void downloadPathReceived(Response response) {
                        // Any result other than "fail" counts as success, and the download is
                        // queued at once.
                        if (!response.result.equals("fail")) {
                            setDownloadPath(response.data);
                            // download would immediately continue after download link is obtained
                            downloadAlbum();
                        }else {
                            Log.e(TAG, "Failed response " + response.data);
                            Log.e(TAG, "is_free: "+ is_free + "\n"
                                    + "response.result: "+ response.result);
                            // For paid games one exact server message (compared ignoring case)
                            // starts the subscription flow; any other failure is only logged.
                            if(!is_free){
                                if(response.data.equalsIgnoreCase("No reciept or subscription found")){
                                    EventBus.getDefault().post(new InitiatePremiumGameSubscriptionEvent(GameMetaInfo.this));
                                }
                            }
                        }
                    }
                },
                isSmartPlay
        );
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId(){
        return albumId;
    }

    /**
     * The download URL is kept in filePath, and downloadAlbum reads it from there.
     */
    public void setDownloadPath(String downloadPath) {
        this.filePath = downloadPath;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public void setEditableFlag(boolean editable) {
        this.editable = editable;
        Log.i(TAG, "isEditable: " + editable);
    }

    public void setIsFree(boolean is_free) {
        this.is_free = is_free;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPlayCount(Long play_count) {
        this.play_count = play_count;
    }

    public void setLikesCount(Long likes_count) {
        this.likes_count = likes_count;
    }

    public void setIsPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public void setShareImage(String shareImage) {
        Log.d(TAG, "setShareImage " + shareImage );
        this.notifyObservers();
        this.shareImage = shareImage;
    }

    /**
     * Returns the bitmap only once loading has finished. Otherwise it starts the async load, makes
     * the Repository an observer if one exists, and returns null, so callers get null until they
     * are notified.
     */
    public Bitmap getShareImageBitmap() {
        Log.d(TAG, "getShareImageBitmap " + isLoaded());

        // not loaded yet: start loading and let the repository observe the result
        if (isLoaded()){
            return this.shareImageBitmap;
        }else{
            this.prepareAsync();
            Repository repository = Repository.getInstance();
            if (repository != null){
                this.addObserver(repository);
            }
        }

        return null;
    }

    public void downloadAlbum(){
        Log.d(TAG, "downloadAlbum " + filePath );
        // A null path or the "Invalid Transaction Id" marker string means nothing is queued.
        if (filePath != null) {
            if (!filePath.equals("Invalid Transaction Id")) {
                Repository.getInstance().addDownload(this);
            }
        }
    }

    @Override
    protected LoadingTask createLoadingTask() {
        // Downloads the shareImage URL on a background thread and decodes it into
        // shareImageBitmap.
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(Void...params) {
                try
                {
                    // Priority values above zero run below the default priority, keeping image
                    // loading behind foreground work.
                    android.os.Process.setThreadPriority(9);
                    URL url = new URL(shareImage);
                    try {
                        Log.d(TAG, "ShareImage before image load " );
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // decodeStream returns null if the bytes cannot be decoded, so the bitmap
                        // may be null here.
                        shareImageBitmap = BitmapFactory.decodeStream(input);
                        Log.d(TAG, "ShareImage notifyObservers " + GameMetaInfo.this.isLoaded());
                        // This notification runs on the background thread, before the task has
                        // returned LOADED.
                        GameMetaInfo.this.notifyObservers();
                        return State.LOADED;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Reached when the URL is malformed or the connection or read throws.
                return State.LoadingFAILED;
            }

            @Override
            protected void onPostExecute(State state) {
                super.onPostExecute(state);
                Log.i(TAG, "onPostExecute notifyObservers");
                // setChanged runs after super.onPostExecute has handled the state, so observers
                // notified here run on the UI thread and see the final state.
                GameMetaInfo.this.setChanged();
                GameMetaInfo.this.notifyObservers();
            }
        };
    }

    /**
     * Parses the stored JSON on every call and returns null when no author has been set.
     */
    public DescriptionResponse.Data.Author getAuthor() {
        Gson gson = new Gson();
        DescriptionResponse.Data.Author author = gson.fromJson(mAuthorAsString, DescriptionResponse.Data.Author.class);
        return author;
    }

    public void setAuthor(DescriptionResponse.Data.Author author) {
        Gson gson = new Gson();
        // A null author is stored as the text "null", which getAuthor parses back to null.
        mAuthorAsString = gson.toJson(author);
    }
}
