/*
 * Keeps the signed-in Account in memory, backed by a JSON copy stored under "Account" in
 * ComplexPreferences, and answers permission checks from that account's product list.
 * getCurrentAccount loads the stored copy on demand and marks the user logged in when one exists.
 * setCurrentAccount writes or removes that copy and, on logout, sets flags that ask the social
 * sessions to close. Login, logout and user-info requests go to RequestsManager, gated by
 * mIsLoggedIn. Status listeners sit in a list. For a login, notifyListeners first runs the
 * user-info fetch on a background thread, then saves the account and calls onLogin on the main
 * thread.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.dialogs.IOnDetachListener;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.exceptions.NotLoggedInException;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.purchase.events.FetchPermissionsErrorEvent;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.listeners.UpdateProfileListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginManager {

    public enum LoginStatusEnum {
        LOGGED_IN,
        LOGGED_OUT;
    }

    private static LoginManager msInstance;
    private final Context mContext;
    private Account mCurrentAccount;
    private ArrayList<LoginStatusListener> mListenerArrayList = new ArrayList<LoginStatusListener>();
    /**
     * Set true by getCurrentAccount, setLoginStatus and setCurrentAccount, and cleared only by
     * setCurrentAccount(null); login and logout decide from this flag, not from the stored
     * account.
     */
    private boolean mIsLoggedIn = false;

    private LoginManager(Context context) {
        this.mContext = context;
    }

    public static LoginManager init(Context context) {
        if (msInstance == null) {
            msInstance = new LoginManager(context);
        }

        return msInstance;
    }

    public static LoginManager getInstance() {
        return msInstance;
    }

    /**
     * Add permission for specific product for logged in user
     *
     * @param productId product Id
     */
    public void addPermission(String productId) {
        // Adds to the list returned by getPermissions and does not call setCurrentAccount, so the
        // stored JSON is not rewritten here.
        Account account = getCurrentAccount();
        if (account != null) {
            List<Permission> permissions = account.getPermissions();
            // With no account or a null permission list, the product is silently not added.
            if (permissions != null) {
                Permission permission = new Permission(productId, 0, 0);
                permissions.add(permission);
            }
        }
    }

    /**
     * Checks whether logged in user has permissions for a specific premium game.
     *
     * @param puzzleProductId premium game Id
     * @return true if so false otherwise
     */
    public boolean isUserHasPermissionsForPremiumGame(String puzzleProductId) {
        boolean hasPermissions = false;
        Account account = getCurrentAccount();
        if (account != null) {
            List<Permission> permissions = account.getPermissions();
            if (permissions != null && !permissions.isEmpty()) {
                for (Permission permission : permissions) {
                    // Either the exact product id or the all-albums product grants access; for
                    // example, a list holding only the all-albums product returns true for any id.
                    if (permission.getProduct()
                            .equals(puzzleProductId) || permission.getProduct()
                            .equals("it.alvovan.content.allalbums")) {
                        hasPermissions = true;
                        break;
                    }
                }
            }
        }
        return hasPermissions;
    }

    /**
     * Checks whether logged in user has permissions for a specific premium sticker pack.
     *
     * @param stickerProductId premium sticker pack Id
     * @return true if so false otherwise
     */
    public boolean isUserHasPermissionsForPremiumSticker(String stickerProductId) {
        boolean hasPermissions = false;
        Account account = getCurrentAccount();
        if (account != null) {
            List<Permission> permissions = account.getPermissions();
            if (permissions != null && !permissions.isEmpty()) {
                for (Permission permission : permissions) {
                    // Same rule as the premium game check, with the all-sticker-packs product as
                    // the catch-all.
                    if (permission.getProduct()
                            .equals(stickerProductId) || permission.getProduct()
                            .equals("it.alvovan.content.allstickerpacks")) {
                        hasPermissions = true;
                        break;
                    }
                }
            }
        }

        return hasPermissions;
    }

    /**
     * @param listener updated user listener
     */
    public void fetchUserInfo(UpdateProfileListener listener) {
        // getCurrentAccount may load the account from preferences first, so a stored login counts
        // even before setLoginStatus has run.
        Account currentAccount = getCurrentAccount();
        if (currentAccount != null) {
            RequestsManager.getInstance()
                    .fetchUserInfo(listener);
        }

        else if (listener != null) {
            // With no account and a null listener the call does nothing.
            listener.onErrorOccurred(new NotLoggedInException(
                    mContext.getString(R.string.not_logged_in_exception)));
        }
    }

    public boolean isUserHasPermissionsForPrivateUpload() {
        boolean isUserHasUploadPermissions = false;
        Account account = getCurrentAccount();
        if (account != null) {
            List<Permission> permissions = account.getPermissions();
            if (permissions != null && !permissions.isEmpty()) {
                for (Permission permission : permissions) {
                    String permissionProduct = permission.getProduct();
                    // Unlike the two premium checks, a permission with a null product is skipped
                    // here rather than compared.
                    if (permissionProduct != null && permissionProduct.equals(
                            "it.alvovan.share.private")) {
                        isUserHasUploadPermissions = true;
                        break;
                    }
                }
            }
        }
        return isUserHasUploadPermissions;
    }

    public Integer GetCurrentUserPK() {
        // 0 is returned when there is no current account.
        Integer userPk = 0;

        Account account = getCurrentAccount();
        if (account != null) {
            userPk = account.getUser_pk();
        }

        return userPk;
    }

    /**
     * @return current account
     */
    public Account getCurrentAccount() {
        // Loads from preferences only while the in-memory account is null; once loaded it is
        // cached, and a null load is tried again on the next call.
        if (mCurrentAccount == null && ComplexPreferences.getInstance() != null) {
            mCurrentAccount = ComplexPreferences.getInstance()
                    .getJsonObject("Account", Account.class);

            if (mCurrentAccount != null) {
                mIsLoggedIn = true;
            }
        }

        if (mCurrentAccount != null) {
            // The Crashlytics user key is set again on every call that has an account.
            Crashlytics.setInt("user pk", mCurrentAccount.getUser_pk());
        }

        return mCurrentAccount;
    }

    /**
     * Unlike getCurrentAccount, reloads even when an account is cached and overwrites it, possibly
     * with null; mIsLoggedIn is set true here but never cleared.
     */
    public void setLoginStatus() {
        if (ComplexPreferences.getInstance() != null) {
            mCurrentAccount = ComplexPreferences.getInstance()
                    .getJsonObject("Account", Account.class);

            if (mCurrentAccount != null) {
                mIsLoggedIn = true;
            }
        }
    }

    /**
     * Goes through setCurrentAccount so the new permissions are also written to preferences.
     */
    public void setUserPermissions(List<Permission> permissions) {
        Account currentAccount = getCurrentAccount();
        if (currentAccount != null) {
            currentAccount.setPermissions(permissions);
            setCurrentAccount(currentAccount);
        }
    }

    /**
     * set the current user
     *
     * @param account account to store, or null to log out
     */
    public void setCurrentAccount(Account account) {
        // Without a ComplexPreferences instance nothing changes, including the in-memory account
        // and mIsLoggedIn.
        if (ComplexPreferences.getInstance() != null) {
            mCurrentAccount = account;
            if (mCurrentAccount != null) {
                mIsLoggedIn = true;

                ComplexPreferences.getInstance()
                        .putJsonObject("Account", mCurrentAccount, Account.class);

                // The put is only saved once commit runs; without it the account would not be
                // persisted.
                ComplexPreferences.getInstance()
                        .commit();
            }

            else {
                mIsLoggedIn = false;

                ComplexPreferences.getInstance()
                        .removeObject("Account");

                ComplexPreferences.getInstance()
                        .commit();

                // Logging out also sets flags that ask the Facebook session to close and the
                // Google Plus connection to drop; this method does not act on them itself.
                SharedPrefManager.getInstance()
                        .putBoolean(sharedPrefKey.CLOSE_FACEBOOK_SESSION.getValue(), true);
                SharedPrefManager.getInstance()
                        .putBoolean(sharedPrefKey.DISCONNECT_FROM_GOOGLE_PLUS.getValue(), true);
            }
        }
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    /**
     * perform login
     *
     * @param userName      user name
     * @param password      password
     * @param loginListener login listener
     */
    public void login(String userName, String password, LoginListener loginListener) {
        // The request goes out only when not already logged in; otherwise the listener, if any,
        // gets alreadyLoggedIn.
        if (!mIsLoggedIn) {
            RequestsManager.getInstance()
                    .login(userName, password, loginListener);
        }

        else if (loginListener != null) {
            loginListener.alreadyLoggedIn();
        }
    }

    /**
     * perform logout
     *
     * @param logoutListener logoutListener listener
     */
    public void logout(LoginListener logoutListener) {
        // Mirrors login: a request only when logged in, otherwise alreadyLoggedOut.
        if (mIsLoggedIn) {
            RequestsManager.getInstance()
                    .logoutRequest(logoutListener);
        }

        else if (logoutListener != null) {
            logoutListener.alreadyLoggedOut();
        }
    }

    /**
     * display the login dialog fragment
     *
     * @param activityContext       An instance of a FragmentActivity to add the Dialog to.
     * @param enableFacebookLogin , represent enable facebook login
     */
    public void showLoginDialog(final FragmentActivity activityContext,
            boolean... enableFacebookLogin) {
        // The cast needs a GoogleSignInSupportFragmentActivity; any other activity throws
        // ClassCastException, the catch swallows it, and no dialog is shown.
        try {
            LoginDialog loginDialog = buildLoginDialog(
                    (GoogleSignInSupportFragmentActivity) activityContext, enableFacebookLogin);

            FragmentManager fragmentManager = activityContext.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(loginDialog, "LoginManager")
                    .commitAllowingStateLoss();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the other overload, but first gives the dialog a detach listener.
     */
    public void showLoginDialog(final FragmentActivity activityContext,
            final IOnDetachListener delegate, boolean... enableFacebookLogin) {
        try {
            LoginDialog loginDialog = buildLoginDialog(
                    (GoogleSignInSupportFragmentActivity) activityContext, enableFacebookLogin);

            loginDialog.setDetachListener(delegate);
            FragmentManager fragmentManager = activityContext.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(loginDialog, "LoginManager")
                    .commitAllowingStateLoss();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public LoginDialog buildLoginDialog(GoogleSignInSupportFragmentActivity activityContext,
            boolean[] enableFacebookLogin) {
        LoginDialog loginDialog = new LoginDialog();

        // Calling with no booleans makes an empty array, so the dialog keeps its own Facebook
        // setting.
        if (enableFacebookLogin != null && enableFacebookLogin.length > 0) {
            loginDialog.setEnableFacebookLogin(enableFacebookLogin);
        }

        // The dialog becomes the activity's Google connect listener, so each dialog built replaces
        // the previous one there.
        activityContext.setGoogleConnectListener(loginDialog);
        return loginDialog;
    }

    /**
     * register login status listener
     *
     * @param loginStatusListener login status listener
     */
    public void registerListener(LoginStatusListener loginStatusListener) {
        // Null and duplicates (by equals) are ignored, so each listener is notified at most once
        // per event.
        if (loginStatusListener != null && mListenerArrayList.contains(loginStatusListener)
                == false) {
            mListenerArrayList.add(loginStatusListener);
        }
    }

    /**
     * remove a login status listener
     *
     * @param loginStatusListener login status listener
     */
    public void unregisterListener(LoginStatusListener loginStatusListener) {
        // Builds a new list instead of removing in place, so a loop in notifyListeners already
        // iterating the old list finishes without ConcurrentModificationException; every entry
        // identical to the argument is dropped, and a null argument leaves the list unchanged.
        ArrayList<LoginStatusListener> tempListenerArrayList = new ArrayList<LoginStatusListener>();
        if (loginStatusListener != null) {
            for (LoginStatusListener statusListener : mListenerArrayList) {
                if (loginStatusListener == statusListener) {
                    continue;
                }

                tempListenerArrayList.add(statusListener);
            }

            mListenerArrayList = tempListenerArrayList;
        }
    }

    /**
     * notify all login status listeners
     *
     * @param loginStatus login status to notify
     */
    public void notifyListeners(final LoginStatusEnum loginStatus) {
        switch (loginStatus) {
            case LOGGED_IN: {
                Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        // The fetch runs on a new thread via subscribeOn; its return value only
                        // reaches onNext, which logs it.
                        subscriber.onNext(RequestsManager.getInstance()
                                .fetchUserInfo(null));
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                // Runs on the main thread after the fetch completes; the current
                                // account is written back to preferences before any onLogin call.
                                LoginManager.this.setCurrentAccount(LoginManager.this.getCurrentAccount());

                                for (LoginStatusListener statusListener : mListenerArrayList) {
                                    statusListener.onLogin();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On error no onLogin is called; instead a
                                // FetchPermissionsErrorEvent with the message is posted on the
                                // default EventBus.
                                Log.e("AlvoVanResult", "Exception: " + e.getMessage());

                                EventBus.getDefault()
                                        .post(
                                                new FetchPermissionsErrorEvent(e.getMessage()));
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                Log.e("AlvoVanResult", "onNext");
                            }
                        });
                break;
            }

            case LOGGED_OUT: {
                // Logout listeners are called at once on the caller's thread, with no background
                // fetch.
                for (LoginStatusListener statusListener : mListenerArrayList) {
                    statusListener.onLogout();
                }
                break;
            }

            default:
                break;
        }
    }
}
