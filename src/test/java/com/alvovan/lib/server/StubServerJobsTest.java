package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.stubserver.StubServer;
import com.android.volley.VolleyError;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own login and game download against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class StubServerJobsTest {

    /**
     * One server for the whole class, started before any test runs.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @After
    public void logOut() { // LoginManager is one for the JVM: leave it logged out for the other tests
        LoginManager.getInstance().setCurrentAccount(null);
    }

    @Test
    public void loginWithTheServersUserGivesTheAccountAndAWrongPasswordItsMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Repository.initWithContext(app); // as BaseActivity does: it makes the preferences the account is kept in
        LoginManager.getInstance().setCurrentAccount(null); // as LoginDialog.onResume does
        // An array, so the anonymous listener can set the flag from the thread that logs in.
        final boolean[] told = new boolean[1];
        LoginManager.getInstance().registerListener(new LoginStatusListener() {
            public void onLogin() { told[0] = true; }
            public void onLogout() { }
        });

        // The wrong password comes first, while no account is set; the expected text is the app's
        // own string, not the server's.
        assertEquals(app.getString(R.string.the_password_you_entered_is_incorrect_please_try_again), login("kid", "wrong!"));
        assertNull(LoginManager.getInstance().getCurrentAccount());

        assertEquals("ok", login("kid", "secret"));
        Account account = LoginManager.getInstance().getCurrentAccount();
        assertEquals("kid", account.getUserName());
        assertFalse(account.getToken().isEmpty());
        waitFor(() -> told[0]); // the profile (with permissions) is fetched with the token, then listeners are told
        assertNotNull(LoginManager.getInstance().getCurrentAccount().getPermissions());
    }

    @Test
    public void aMarketGameIsDownloadedAndInstalled() throws Exception {
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        new GameMetaInfo("101").initiateDownloadWithPremiumStatusChecking(); // as DeepLinksManager does

        // Both checks: the repository returns null for "101" until it knows the item.
        waitFor(() -> Repository.getInstance().getItemByStorePK("101") != null
                && Repository.getInstance().getItemByStorePK("101").isLoaded());
        Game game = Repository.getInstance().getItemByStorePK("101");
        assertEquals("Zoo", game.getName());
        assertTrue(game.isDownloaded());
    }

    /** Logs in off the main thread as LoginDialog does; "ok" or the failure the dialog would show. */
    private static String login(String user, String password) throws InterruptedException {
        // Stays null if no callback comes within the join's 20 s, so a hang shows up as a mismatch
        // with null.
        final String[] result = new String[1];
        Thread thread = new Thread(() -> LoginManager.getInstance().login(user, password, new LoginListener() {
            public void onRequestSucceed(Object object) { result[0] = "ok"; }
            public void onRequestFailed(String reason) { result[0] = reason; }
            public void onRequestGetsVolleyError(VolleyError error) { result[0] = error.toString(); }
            public void alreadyLoggedIn() { result[0] = "already"; }
            public void alreadyLoggedOut() { }
        }));
        thread.start();
        // A join with a timeout returns after 20 s even if the login thread still runs.
        thread.join(20000);
        return result[0];
    }

    /** Waits (at most 30 s) for the code's own threads, running what they post to the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each 50 ms sleep, so 30000 ms allows about 600 polls.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without this, what the threads post to the main looper never runs and done stays
            // false.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
