/*
 * Opens a web view dialog for sharing an album whose store key comes in the launch extras. The key
 * is put into a URL template, and the result is tokenized by ConnectionManager. With no extras or
 * no key, a toast is shown and the activity finishes. A logged-out user first gets a login dialog
 * while the URL waits in mPendingUrl. onDetached runs when a dialog goes away: it opens that URL
 * once login has succeeded, or otherwise finishes the activity.
 */
package com.alvovan.lib.activities.share;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.GoogleSignInSupportFragmentActivity;
import com.alvovan.lib.dialogs.IOnDetachListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ConnectionManager;

public class ShareWebViewActivity extends GoogleSignInSupportFragmentActivity implements IOnDetachListener {

    private static final String SHARE_BASE_URL = "https://www.app-host.example/reports/album/album_store_pk/assign/";
    private static final String ALBUM_STORE_PK_HOLDER = "album_store_pk";

    /**
     * URL waiting for login to complete; it is null when no login is pending.
     */
    private String mPendingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        Log.e("AppResult", "bundle: " + bundle);

        if (bundle == null) {
            Toast.makeText(getBaseContext(), getString(R.string.can_not_use_assign_share), Toast.LENGTH_LONG).show();
            finish();
        } else {
            String albumStorePk = bundle.getString(ALBUM_STORE_PK_HOLDER);
            Log.e("AppResult", "storePk: " + albumStorePk);

            if (albumStorePk == null) {
                Toast.makeText(getBaseContext(), getString(R.string.can_not_use_assign_share), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The holder text also appears as a path segment of the base URL, so a key of 42
                // turns .../album/album_store_pk/assign/ into .../album/42/assign/.
                String url = ConnectionManager.tokenizeURL(SHARE_BASE_URL.replace(ALBUM_STORE_PK_HOLDER, albumStorePk));

                Log.e("AppResult", "url: " + url);

                if (LoginManager.getInstance().isLoggedIn() == false) {
                    mPendingUrl = url;
                    // The activity serves as both the dialog's context and its detach listener, so
                    // closing the login dialog lands in onDetached.
                    LoginManager.getInstance().showLoginDialog(this, this);
                } else {
                    UiManager.getInstance().openWebviewDialog(this, url, this);
                }
            }
        }
    }

    @Override
    public void onDetached() {
        // The pending URL is cleared before the dialog opens, so the web view dialog's own detach
        // finishes the activity instead of opening the URL again.
        if (mPendingUrl != null && LoginManager.getInstance().isLoggedIn()) {
            String url = mPendingUrl;
            mPendingUrl = null;
            UiManager.getInstance().openWebviewDialog(this, url, this);
            return;
        }
        mPendingUrl = null;
        finish();

    }

}
