/*
 * Checks the share web view screen, which takes a shared album's key from ALBUM_STORE_PK. Without
 * a key it toasts a refusal and finishes. Logged out, it shows the login dialog and finishes when
 * that is dismissed. Logged in, or after logging in through that dialog, it shows a web view
 * dialog for the tokenized assign page of that key, and dismissing the page finishes the screen.
 */
package com.alvovan.lib.activities.share;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareWebViewActivityTest {

    /**
     * The key extra is put only when given, so null tests the missing-key path; idling afterwards
     * lets posted dialogs show.
     */
    private ShareWebViewActivity open(String albumStorePk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareWebViewActivity.class);
        if (albumStorePk != null)
            intent.putExtra(ShareUtils.ALBUM_STORE_PK, albumStorePk);
        ShareWebViewActivity activity = Robolectric.buildActivity(ShareWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theSharedGameIsAssignedOnceLoggedInAndClosingEndsTheScreen() {
        ServerJobs.freshStart();
        ShareWebViewActivity refused = open(null);
        assertEquals(refused.getString(R.string.can_not_use_assign_share), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        ShareWebViewActivity loggedOut = open("11");
        LoginDialog login = (LoginDialog) loggedOut.getSupportFragmentManager().findFragmentByTag("LoginManager");
        login.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loggedOut.isFinishing());

        ServerJobs.logIn("kid", "secret");
        ShareWebViewActivity assign = open("11");
        // The page is a framework DialogFragment, found through getFragmentManager, while the
        // login dialog goes through the support fragment manager.
        DialogFragment page = (DialogFragment) assign.getFragmentManager().findFragmentByTag("webviewDialog");
        // The expected address is passed through tokenizeURL as well, so the assertion does not
        // depend on the token itself.
        assertEquals(ConnectionManager.tokenizeURL("https://www.app-host.example/reports/album/11/assign/"),
                page.getArguments().getString("urlAddress"));
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(assign.isFinishing());
    }

    @Test
    public void aLoginFromItsDialogOpensTheSharedGamesPage() {
        ServerJobs.freshStart();
        ShareWebViewActivity screen = open("11");
        LoginDialog login = (LoginDialog) screen.getSupportFragmentManager().findFragmentByTag("LoginManager");
        ((EditText) login.getDialog().findViewById(R.id.loginUserName)).setText("kid");
        ((EditText) login.getDialog().findViewById(R.id.loginPassword)).setText("secret");
        login.getDialog().findViewById(R.id.loginBtn).performClick();
        // The page is looked up only after the login dialog is no longer added.
        until(() -> !login.isAdded());
        DialogFragment page = (DialogFragment) screen.getFragmentManager().findFragmentByTag("webviewDialog");
        assertEquals(ConnectionManager.tokenizeURL("https://www.app-host.example/reports/album/11/assign/"),
                page.getArguments().getString("urlAddress"));
        // Unlike dismissing the dialog, logging in through it keeps the screen open.
        assertFalse(screen.isFinishing());
    }
}
