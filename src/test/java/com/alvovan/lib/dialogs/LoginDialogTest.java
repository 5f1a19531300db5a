package com.alvovan.lib.dialogs;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private MainActivity mMain;

    @Before
    public void setUp() {
        // Called before the activity is built, so the activity starts on what it sets up. Toasts
        // are then cleared, so nothing shown during startup passes for a test's toast.
        ServerJobs.freshStart();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowToast.reset();
    }

    /**
     * Opens the dialog the way an internal deep link does. The link is handled through the main
     * looper, so the looper is idled before the fragment is looked up by its tag.
     */
    private LoginDialog openLogin() {
        DeepLinksManager.getInstance().handleLink(mMain, "it.alvovan://login", DeepLinkType.INTERNAL);
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginDialog) mMain.getSupportFragmentManager().findFragmentByTag("LoginManager");
    }

    private void typeAndLogin(LoginDialog dialog, String user, String password) {
        ((EditText) dialog.getDialog().findViewById(R.id.loginUserName)).setText(user);
        ((EditText) dialog.getDialog().findViewById(R.id.loginPassword)).setText(password);
        dialog.getDialog().findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void logInWithNameAndPasswordThenLogOutThroughItsLink() {
        LoginDialog dialog = openLogin();
        typeAndLogin(dialog, "kid", "wrong1");
        // The login answer does not arrive at once, so the test waits for a toast instead of
        // asserting right away.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mMain.getString(R.string.couldnt_login_try_later) + ": "
                + mMain.getString(R.string.the_password_you_entered_is_incorrect_please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManager.getInstance().isLoggedIn());

        // The dialog stays open after a refused password and is used again.
        typeAndLogin(dialog, "kid", "secret");
        until(() -> !dialog.isAdded());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals("kid", LoginManager.getInstance().getCurrentAccount().getUserName());

        DeepLinksManager.getInstance().handleLink(mMain, "it.alvovan://logout", DeepLinkType.INTERNAL);
        until(() -> !LoginManager.getInstance().isLoggedIn());
        assertEquals(null, LoginManager.getInstance().getCurrentAccount());
    }

    @Test
    public void emptyOrShortFieldsAreRefusedAndFacebookAndGoogleEndCancelled() {
        LoginDialog dialog = openLogin();
        typeAndLogin(dialog, "", "secret");
        assertEquals(mMain.getString(R.string.missingOrInvalidParameters), ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only pass on a toast from the short-password attempt.
        ShadowToast.reset();
        // A five-character password is refused with the same message as an empty name.
        typeAndLogin(dialog, "kid", "short");
        assertEquals(mMain.getString(R.string.missingOrInvalidParameters), ShadowToast.getTextOfLatestToast());

        dialog.getDialog().findViewById(R.id.authButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This login ends cancelled, and that is seen only through the "onCancel" log line under
        // the LoginActivity tag.
        assertTrue(ShadowLog.getLogsForTag("LoginActivity").stream().anyMatch(log -> log.msg.equals("onCancel")));

        dialog.getDialog().findViewById(R.id.googleSignInButton).performClick();
        // isConnecting is true right after the click and false once the looper is idled. The
        // dialog is still open and no one is logged in.
        assertTrue(mMain.isConnecting());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mMain.isConnecting());
        assertTrue(dialog.isAdded());
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }
}
