/*
 * Routes app links to the matching screen, purchase flow, login action or listener callback.
 * handleLink stores the calling activity and the parsed DeepLink in fields, then hands off to one
 * private handler per action; those handlers read the stored activity, and the purchase handler
 * also reads the stored link, so they only work after handleLink has set them. Some actions open
 * web pages in a dialog through UiManager, some start activities, and some notify the registered
 * DeepLinkListeners. Play links from outside the app first start the main activity and notify the
 * listeners two seconds later through a Handler.
 */
package com.alvovan.lib.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.enums.DeepLinkSubActionType;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.DeepLinkTypeEnum;
import com.alvovan.lib.listeners.DeepLinkListener;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Holds one shared instance created by init; the activity, last link and listener list live on
 * that instance.
 */
public class DeepLinksManager {
    public static final String TAG = DeepLinksManager.class.getSimpleName();

    private FragmentActivity mActivity;

    /**
     * Listeners are notified in registration order. Duplicates are allowed, so a listener added
     * twice is called twice per event.
     */
    private ArrayList<DeepLinkListener> mDeepLinkListeners = new ArrayList<DeepLinkListener>();

    /**
     * Created in the constructor, so it posts to the looper of the thread that first calls init.
     */
    private final Handler mHandler;
    /**
     * Last parsed link; it is overwritten on every deep link handled.
     */
    private DeepLink mDeepLink;
    private static DeepLinksManager msInstance;
    private final Context mContext;

    /**
     * The context is kept for toasts, resources and intents for the whole life of the instance.
     */
    private DeepLinksManager(Context context) {
        mContext = context;
        mHandler = new Handler();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static DeepLinksManager init(Context context) {
        if (msInstance == null) {
            msInstance = new DeepLinksManager(context);
        }

        return msInstance;
    }

    /**
     * Returns null until init has been called once.
     */
    public static DeepLinksManager getInstance() {
        return msInstance;
    }

    /**
     * this method handles deep link or outer link according URL string and deep link type
     *
     * @param activity object of FragmentActivity who call this method
     * @param url      string of URI
     * @param type     deep link type
     */
    public boolean handleLink(FragmentActivity activity, String url, DeepLinkType type) {
        // Returns true for any URI that passes isDeepLink, even when its action only shows the
        // coming-soon toast or does nothing, and true for outer links; anything else returns
        // false. The activity is saved before dispatch because every handler uses it.
        Log.d(TAG, "handleLink: " + url);
        boolean handled = false;
        Uri uri = Uri.parse(url);
        mActivity = activity;

        if (isDeepLink(uri)) {
            handled = true;
            mDeepLink = DeepLink.parse(uri);

            Log.d(TAG, "New deep link url: " + uri.toString());
            switch (mDeepLink.getAction()) {
                case PLAY:
                    handlePlayDeepLink(mDeepLink, type);
                    break;

                // ALBUM and ALBUMSTORE open the same album store page for the link's id.
                case ALBUM:
                    handleAlbumDeepLink(mDeepLink);
                    break;

                case ALBUMSTORE:
                    handleAlbumDeepLink(mDeepLink);
                    break;

                case PROFILE:
                    handleProfileDeepLink(mDeepLink);
                    break;

                case LOGIN:
                    handleLoginDeepLink();
                    break;

                case LOGOUT:
                    handleLogoutDeepLink();
                    break;

                case MARKET_SEARCH:
                    handleMarketDeepLink(mDeepLink);
                    break;

                // CREATION_PACK and WEB_SEARCH share one handler, which gets the full link as an
                // intent extra.
                case CREATION_PACK:
                    handleCreationPackOrArtistWebSearch(mDeepLink);
                    break;

                case WEB_SEARCH:
                    handleCreationPackOrArtistWebSearch(mDeepLink);
                    break;

                case NEWS:
                    handleNewsDeepLink(mDeepLink);
                    break;

                case APPSTORE_POPUP:
                    handleGooglePlayLink(mDeepLink);
                    break;

                case IN_APP_PURCHASE: {
                    handleInAppPurchaseLink();
                    break;
                }

                case INVITE: {
                    handleInvite(mDeepLink);
                    break;
                }
                case REFRESH_PROFILE: {
                    handleRefreshProfile();
                    break;
                }
                // Parsed links with this action do nothing, but the method still reports them as
                // handled.
                case NON_DEEPLINK:
                    break;

                default:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                    break;
            }
        } else if (isOuterLink(url)) {
            // A safari-style link is opened in the browser; other URLs are left unhandled.
            handleOuterLink(url);
            handled = true;
        }
        return handled;
    }


    private void handleInAppPurchaseLink() {
        // Reads the sub action from mDeepLink, so it must only run after handleLink has stored the
        // current link.
        final DeepLinkSubActionType subAction = mDeepLink.getSubAction();

        Log.e("AlvoVanResult", "subAction: " + subAction.getDeepLinkValue());

        switch (subAction) {
            case IN_APP_PURCHASE_ALREADY_COMPLETED: {
                // The event carries the sub action's original value, which success() reads back as
                // the game SKU.
                final AlreadyPurchasedItemEvent alreadyPurchasedItemEvent = new AlreadyPurchasedItemEvent(subAction.getDeepLinkSubActionValueOriginal());
                // The event is only considered when the current activity can refresh permissions;
                // in any other activity this case does nothing.
                if (mActivity instanceof BaseMonetizationActivity) {
                    ((BaseMonetizationActivity) mActivity).updatePermissions(new BaseMonetizationActivity.IOnPermissionsFetched() {
                        @Override
                        public void success() {
                            String sku = alreadyPurchasedItemEvent.getGameSKU();
                            // The event is posted only if, after the refresh, the SKU is owned as
                            // a premium game or sticker, or the user has private-upload
                            // permission; that last check ignores the SKU.
                            if (LoginManager.getInstance().isUserHasPermissionsForPremiumGame(sku) ||
                                    LoginManager.getInstance().isUserHasPermissionsForPremiumSticker(sku) ||
                                    LoginManager.getInstance().isUserHasPermissionsForPrivateUpload()) {
                                EventBus.getDefault().post(alreadyPurchasedItemEvent);
                            }
                        }

                        @Override
                        public void fail(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                break;
            }
            // Subscription and plain purchase requests are posted to the EventBus with the
            // original sub action value; subscribers handle the actual purchase.
            case IN_APP_SUBSCRIPTION: {
                DoSubscriptionEvent doSubscriptionEvent = new DoSubscriptionEvent(subAction.getDeepLinkSubActionValueOriginal());
                EventBus.getDefault().post(doSubscriptionEvent);
                break;
            }
            case IN_APP_REMOVE_ADS_PURCHASE: {
                // Starts the remove-ads purchase from the stored activity.
                InAppPurchaseManager.getInstance().launchRemoveAdsFlow(mActivity, new InAppPurchaseListener() {
                    @Override
                    public void onSuccefullyRemovedAvd() {

                    }

                    @Override
                    public void onSuccefullyPurchasedPremiumGame() {

                    }
                });
                break;
            }
            case IN_APP_PURCHASE: {
                DoInAppPurchaseEvent doInAppPurchaseEvent = new DoInAppPurchaseEvent(subAction.getDeepLinkSubActionValueOriginal());
                EventBus.getDefault().post(doInAppPurchaseEvent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Everything after the first "invite/" becomes the share text; for example, a link ending in
     * invite/hello shares "hello". If the marker is missing or nothing follows it, the default SMS
     * share message is used.
     */
    private void handleInvite(DeepLink deepLink) {
        String uriString = deepLink.getUri().toString();
        int start = uriString.indexOf("invite/");
        String msg = start < 0 ? null : uriString.substring(start + "invite/".length());
        if (msg == null || msg.isEmpty()) {
            msg = ShareUtils.getMessageForShareAlvoVanBySms(mActivity);
        }
        ShareUtils.handleShare(mActivity, msg);
    }

    /**
     * Does nothing when no user is logged in.
     */
    private void handleRefreshProfile() {
        if (LoginManager.getInstance().isLoggedIn()) {
            UiManager.getInstance().sendRefreshProfileFragmentBroadcast( mActivity);
        }
    }

    private void handleGooglePlayLink(DeepLink deepLink) {
        String uriString = deepLink.getUri().toString();
        // The text after "appstore_popup/" is used as the package id in a Play Store details URL,
        // which is then opened externally.
        String packageUrl = uriString.substring(uriString.indexOf("appstore_popup/") + "appstore_popup/".length());
        String fullAppUrl = "https://play.google.com/store/apps/details?id=" + packageUrl;
        ShareUtils.openExternalUrl(mActivity, fullAppUrl);
    }

    /**
     * Builds the search URL once and passes the same string to every listener.
     */
    private void handleMarketDeepLink(DeepLink deepLink) {
        String marketSearchUrl = getMarketSearchUrl(deepLink);
        for (DeepLinkListener deepLinkListener : mDeepLinkListeners) {
            deepLinkListener.onMarketSearch(marketSearchUrl);
        }
    }

    private String getMarketSearchUrl(DeepLink deepLink) {
        String marketURL;
        // getLastPathSegment returns the decoded segment, and it is appended after tokenizing
        // without being encoded again. An empty or missing segment gives the plain games URL with
        // no search parameter.
        String search = deepLink.getUri().getLastPathSegment();
        if (!TextUtils.isEmpty(search)) {
            marketURL = ConnectionManager.tokenizeURL("http://www.games-host.example/games/") + "&search=" + search;
        } else {
            marketURL = ConnectionManager.tokenizeURL("http://www.games-host.example/games/");
        }
        // The search analytics event is logged whether or not a search term is present.
        FlurryAgent.logEvent(AnalyticsEvent.FLURRY_KEY_SEARCH_MARKET.getName());
        return marketURL;
    }

    private void handleNewsDeepLink(DeepLink deepLink) {
        String uriString = deepLink.getUri().toString();
        // Everything after the first "news/" is treated as the page URL, then tokenized and shown
        // in a webview dialog.
        String url = uriString.substring(uriString.indexOf("news/") + "news/".length());
        url = ConnectionManager.tokenizeURL(url);
        UiManager.getInstance().openWebviewDialog(mActivity, url);
    }

    @SuppressWarnings("deprecation")
    private void handleCreationPackOrArtistWebSearch(DeepLink deepLink) {
        // Below Ice Cream Sandwich the screen is not opened and an error dialog with an OK button
        // is shown instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setCancelable(true);
            dialog.setMessage(mActivity.getString(R.string.openArtistError));
            dialog.setPositiveButton(mActivity.getString(R.string.OK), null);
            AlertDialog dia = dialog.create();
            dia.show();
        } else {
            try {
                // The destination activity is looked up by class name from DeepLinkTypeEnum. Any
                // failure, including an unknown class, is logged and no activity starts.
                Class<?> newClass = Class.forName(DeepLinkTypeEnum.CREATION_PACK.getDestinationClass());
                Intent intent = new Intent(mActivity, newClass);
                // The started activity gets a newGame flag set to true and the whole DeepLink
                // under "deeplink".
                intent.putExtra("newGame", true);
                intent.putExtra("deeplink", deepLink);
                mActivity.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }
    }

    private void handleOuterLink(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("safari://", "http://")));
        mActivity.startActivity(browserIntent);
    }

    /**
     * A logged-in user gets a toast; everyone else gets the login dialog.
     */
    private void handleLoginDeepLink() {
        if (LoginManager.getInstance().isLoggedIn()) {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.already_logged_in), Toast.LENGTH_LONG).show();
        } else {
            LoginManager.getInstance().showLoginDialog(mActivity);
        }
    }

    private void handleLogoutDeepLink() {
        LoginManager.getInstance().logout(new LoginListener() {
            @Override
            public void alreadyLoggedOut() {
                // runOnUiThread keeps the toast on the main thread whichever thread calls back.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.logged_out), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void alreadyLoggedIn() {
            }

            @Override
            public void onRequestSucceed(Object object) {
            }

            // Failures are only logged; the user sees nothing.
            @Override
            public void onRequestFailed(String message) {
                Log.e(TAG, mContext.getResources().getString(R.string.something_went_wrong) + " " + message);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError volleyError) {
                Log.e(TAG, mContext.getResources().getString(R.string.connectionLayerError) + " " + volleyError.toString());
            }
        });
    }

    private void handleAlbumDeepLink(DeepLink deepLink) {
        String url = ConnectionManager.tokenizeURL("http://www.games-host.example/games/albumStore/" + deepLink.getId());
        UiManager.getInstance().openWebviewDialog(mActivity, url);
    }

    private void handleProfileDeepLink(DeepLink deepLink) {
        String url = ConnectionManager.tokenizeURL("http://www.games-host.example/games/profile/" + deepLink.getId());
        UiManager.getInstance().openWebviewDialog(mActivity, url);
    }

    /**
     * The link id is looked up as a store key in the Repository. A missing game is downloaded,
     * unless the no-space check shows its toast, and listeners hear onGameInDownloadProgress. A
     * game that exists is played by passing its path to onPlayGameClicked.
     */
    private void handlePlayDeepLink(DeepLink deepLink, DeepLinkType type) {
        final Game game = Repository.getInstance().getItemByStorePK(deepLink.getId());

        if (game == null) {
            if (!Utils.showToastIfNoSpace(mContext)) {
                Log.i(TAG, "Game doesn't exist, downloading game: " + deepLink.getId());
                GameMetaInfo gameMetaInfo = new GameMetaInfo(deepLink.getId());
                gameMetaInfo.initiateDownloadWithPremiumStatusChecking();
                // An external link first starts the main activity, and the listeners are told 2000
                // ms later on the handler's thread. Only listeners registered by then are
                // notified, because the list is read when the runnable runs. Internal links notify
                // the listeners at once.
                if (type == DeepLinkType.EXTERNAL) {
                    Log.e(TAG, "External Deep Link, open activity (Game doesn't exist)");
                    Bundle bundle = new Bundle();
                    launchMainActivity(bundle);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (DeepLinkListener deepLinkListener : mDeepLinkListeners) {
                                deepLinkListener.onGameInDownloadProgress();
                            }
                        }
                    }, 2000);
                } else {
                    for (DeepLinkListener deepLinkListener : mDeepLinkListeners) {
                        deepLinkListener.onGameInDownloadProgress();
                    }
                }
            }
        } else {
            Log.e(TAG, "Game named: " + game.getName() + " exist, open game for playing");
            if (type == DeepLinkType.EXTERNAL) {
                Log.e(TAG, "External Deep Link, open activity (Game exist)");
                Bundle bundle = new Bundle();
                launchMainActivity(bundle);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (DeepLinkListener deepLinkListener : mDeepLinkListeners) {
                            deepLinkListener.onPlayGameClicked(game.getPath());
                        }
                    }
                }, 2000);
            } else {
                for (DeepLinkListener deepLinkListener : mDeepLinkListeners) {
                    deepLinkListener.onPlayGameClicked(game.getPath());
                }
            }
        }
    }

    /**
     * Any URL starting with "safari" counts, including the bare prefix with no "://".
     */
    private boolean isOuterLink(String url) {
        return url != null && url.startsWith("safari");
    }

    /**
     * Returns true when the scheme matches the app's own scheme, ignoring case. It also returns
     * true when the host is the games site and the path starts with "/application", so
     * "/applications/x" passes as well. A null URI returns false.
     */
    public boolean isDeepLink(Uri uri) {
        boolean isDeepLink = false;
        if (uri != null) {
            if (uri.getScheme().equalsIgnoreCase("it.alvovan")) {
                isDeepLink = true;
            }
            else {
                // The else branch reads the host and path directly, so it expects a URI that has
                // both.
                Log.d("isDeepLink", uri.getPath());
                Log.d("isDeepLink", uri.getHost() + " " + uri.getHost().equalsIgnoreCase("www.games-host.example") + " " + uri.getPath().startsWith("/application"));
                if (uri.getHost().equalsIgnoreCase("www.games-host.example") && uri.getPath().startsWith("/application")) {
                    isDeepLink = true;
                }
                else {
                    Log.d("isDeepLink", "no");
                }
            }
        }
        return isDeepLink;
    }

    @SuppressWarnings("rawtypes")
    private void launchMainActivity(Bundle bundle) {
        Class actv = null;
        try {
            actv = Class.forName(DeepLinkTypeEnum.PLAY.getDestinationClass());
            Intent intent = new Intent(mContext, actv);
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Callers should unregister when done; the manager keeps a strong reference until then.
     */
    public void registerDeepLinkListener(DeepLinkListener deepLinkListener) {
        mDeepLinkListeners.add(deepLinkListener);
    }

    /**
     * Removes only the first matching entry, so a listener registered twice must be removed twice.
     */
    public void unregisterDeepLinkListener(DeepLinkListener deepLinkListener) {
        mDeepLinkListeners.remove(deepLinkListener);
    }
}
