/*
 * Holds app-wide content state in one instance created by init and read through getInstance:
 * cached sticker packs, the selected sticker pack, a game-colours map, the current profile, follow
 * listeners and a pending SMS invite list. Most server calls pass straight to RequestsManager.
 * Follow and unfollow also hand RequestsManager a ResultListener that notifies every registered
 * FollowListener on success. It also decides when to prompt for a rating or a login, posting
 * delayed dialogs once enough games are stored, and it launches the game editor.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.common.GameColors;
import com.alvovan.lib.dialogs.NoteDialog;
import com.alvovan.lib.dialogs.RateUsDialog;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.FollowListener;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentManager {
    private static ContentManager msInstance = null;

    /**
     * Stays -1 until setSelectedStickerPack is called.
     */
    private int mSelectedStickerPack = -1;
    private HashMap<String, GameColors> mGameColorsHashMap = new HashMap<String, GameColors>();
    /**
     * Null until setStickerPackList is called; getStickerPackList treats null or empty as not
     * cached.
     */
    private ArrayList<StickerPack> mStickerPackList;
    private ArrayList<FollowListener> mFollowAuthorListeners = new ArrayList<FollowListener>();
    /**
     * Keyed by contact Uri, so adding the same contact again replaces its phone number instead of
     * adding a second entry.
     */
    private HashMap<Uri, String> mInviteBySmsMap = new HashMap<Uri, String>();
    private Profile mProfile;
    private Context mContext;

    /**
     * The context is kept for getUserAgent and getContext.
     */
    private ContentManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the instance; contexts passed to later calls are ignored.
     */
    public static ContentManager init(Context context) {
        if (msInstance == null) {
            msInstance = new ContentManager(context);
        }
        return msInstance;
    }

    public static ContentManager getInstance() {
        return msInstance;
    }

    public void setStickerPackList(ArrayList<StickerPack> stickers) {
        mStickerPackList = stickers;
    }

    /**
     * A cached non-empty list is handed to the listener at once, on the calling thread. Otherwise
     * a request is made, and nothing here stores its result; the list is cached only once
     * setStickerPackList is called.
     */
    public void getStickerPackList(RequestListener listener) {
        if (mStickerPackList != null && mStickerPackList.size() > 0) {
            listener.onRequestSucceed(mStickerPackList);
        } else {
            RequestsManager.getInstance().getStickersPackRequest(listener);
        }
    }


    public void setProfile(Profile profile) {
        mProfile = profile;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public void getProfileFromServer(RequestListener listener) {
        RequestsManager.getInstance().getProfileRequest(listener);
    }

    public void getUserGameDataFromServer(RequestListener listener, String gameId) {
        RequestsManager.getInstance().getUserGameDataRequest(listener, gameId);
    }

    public void getAuthorOfAGameFromServer(RequestListener listener, String gameId) {
        RequestsManager.getInstance().getAuthorOfAGameRequest(listener, gameId);
    }

    public void likeAlbum(RequestListener listener, String albumPk) {
        RequestsManager.getInstance().likeAlbumRequest(listener, albumPk);
    }

    public void unlikeAlbum(RequestListener listener, String albumPk) {
        RequestsManager.getInstance().unlikeAlbumRequest(listener, albumPk);
    }

    public void followAuthor(RequestListener listener, String authorId) {
        // The ResultListener triggers the follow notification, while the caller's listener is
        // passed to followRequest separately.
        RequestsManager.getInstance().followRequest(new ResultListener() {
            @Override
            public void onSuccessResult() {
                notifyFollowAuthorListeners();
            }
        }, listener, authorId);
    }

    private void notifyFollowAuthorListeners(){
        // Listeners are called in registration order, and one registered twice is called twice.
        for (FollowListener listener : mFollowAuthorListeners) {
            listener.onFollowStatusChanged();
        }
    }

    public void unfollowAuthor(RequestListener listener, String authorId) {
        RequestsManager.getInstance().unfollowRequest(new ResultListener() {
            @Override
            public void onSuccessResult() {
                notifyFollowAuthorListeners();
            }
        }, listener, authorId);
    }

    public void facebookConnect(String email, String fbId, String token, String firstName, String lastName, String gender, String birth, RequestListener listener) {
        RequestsManager.getInstance().facebookConnectRequest(email, fbId, token, firstName, lastName, gender, birth, listener);
    }

    public String getUserAgent(){
        return DeviceDataUtils.getUserAgent(mContext);
    }

    public int getSelectedStickerPack() {
        return mSelectedStickerPack;
    }

    public void setSelectedStickerPack(int selectedStickerPack) {
        mSelectedStickerPack = selectedStickerPack;
    }

    /**
     * Returns the live map, so callers' changes alter the shared state.
     */
    public HashMap<String, GameColors> getGameColorsHashMap() {
        return mGameColorsHashMap;
    }

    public void askForRating(final FragmentActivity context) {
        List<Game> games = Repository.getInstance().getItems();
        // For example, 7 stored games with neither the rated flag nor the shown flag set schedules
        // the dialog; 6 games do nothing.
        if (games.size() >= 7) {
            final SettingsWrapper settings = Repository.getInstance().getSettingsWrapper();
            if (!SharedPrefManager.getInstance().getBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue()) && !settings.isRateUsWasShown()) {
                // new Handler() binds to the calling thread's Looper, so this needs a thread that
                // has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If show throws IllegalStateException, the shown flag is never set,
                            // so a later call can try the prompt again.
                            new RateUsDialog().show(context.getFragmentManager(), "RateUsDialog");
                            settings.setIsRateUsWasShown(true);
                        } catch (IllegalStateException ignore) {
                        }
                    }
                }, 2000);
            }
        }
    }

    public void askForLogin(final FragmentActivity context) {
        List<Game> games = Repository.getInstance().getItems();
        // The login prompt needs at least 5 stored games, a logged-out user and an internet
        // connection; it appears after 10 seconds.
        if (games.size() >= 5 && !LoginManager.getInstance().isLoggedIn()) {
            if (ConnectionManager.isConnectedToInternet(context)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure here is dropped, and nothing records that the prompt ran,
                            // so each qualifying call schedules it again.
                            LoginManager.getInstance().showLoginDialog(context);
                        } catch (IllegalStateException ignore) {
                        }
                    }
                }, 10000);
            }
        }
    }

    public void editGame(FragmentActivity activity, Class<? extends GameCreatorActivity> gameCreatorActivity, Game game) {
        // A null game does nothing.
        if (game != null) {
            // Below API 14 an error note is shown instead of opening the editor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                NoteDialog noteDialog = new NoteDialog();
                Bundle args = new Bundle();
                args.putString("title", activity.getString(R.string.error));
                args.putString("note", activity.getString(R.string.openArtistError));
                noteDialog.setArguments(args);
                noteDialog.show(activity.getSupportFragmentManager(), "NoteDialog");
            } else {
                Intent intent = new Intent(activity, gameCreatorActivity);
                // The editor gets the game's path and its store pk as extras.
                intent.putExtra(GameCreatorActivity.GAME_TO_EDIT, game.getPath());
                intent.putExtra(GameCreatorActivity.GAME_TO_EDIT_STORE_PK, game.metaInfo.storePk);
                activity.startActivity(intent);
            }
        }
    }


    public void registerFollowAuthorListener(FollowListener listener) {
        mFollowAuthorListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener registered twice stays
     * registered once.
     */
    public void unRegisterFollowAuthorListener(FollowListener listener) {
        mFollowAuthorListeners.remove(listener);
    }

    public void addContactsToInviteList(Uri uri, String phone) {
        if (mInviteBySmsMap != null) {
            mInviteBySmsMap.put(uri, phone);
        }
    }

    public void removeContactsFromInviteList(Uri uri) {
        if (mInviteBySmsMap != null) {
            mInviteBySmsMap.remove(uri);
        }
    }

    /**
     * An unknown Uri gives false.
     */
    public boolean isContactInInviteList(Uri uri) {
        if (mInviteBySmsMap != null) {
            return mInviteBySmsMap.containsKey(uri);
        } else {
            return false;
        }
    }

    public void clearInviteList() {
        if (mInviteBySmsMap != null) {
            mInviteBySmsMap.clear();
        }
    }

    /**
     * Returns the live map, so callers see and can change the current invite entries.
     */
    public HashMap<Uri, String> getInviteBySmsMap() {
        return mInviteBySmsMap;
    }

    public Context getContext() {
        return mContext;
    }
}
