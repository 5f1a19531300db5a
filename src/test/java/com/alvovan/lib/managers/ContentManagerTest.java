/*
 * Drives the app through a launch and restarts with different numbers of games, and checks which
 * dialog the main screen opens with. On the rating path, a five-star rating and the positive
 * button lead to a follow-up dialog whose positive button starts a VIEW intent on the app's store
 * page. On the login path, the two games of a first launch bring no login prompt, while five games
 * bring the login dialog and no rating dialog.
 */
package com.alvovan.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.dialogs.LoginDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** What the main screen asks when it opens, by the games the user has: a rating (7 games), a login (5 games). */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    @After
    public void close() {
        AppStart.close();
    }

    /** After the start (the two bundled games): two games downloaded from the server, the created ones, a restart. */
    private static MainActivity restartWithGames(int created) throws Exception {
        // These are store keys of two server games; with the two bundled ones that makes four
        // before any created games are added.
        ServerJobs.download("101");
        ServerJobs.download("103");
        for (int i = 1; i <= created; i++) {
            ServerJobs.createGame("Mine " + i);
        }
        return AppStart.restart();
    }

    @Test
    public void withSevenGamesTheMainScreenAsksForARatingAndAGoodOneOpensTheStore() throws Exception {
        AppStart.launch();
        // 2 bundled + 2 downloaded + 3 created = 7 games.
        MainActivity main = restartWithGames(3);
        // Two seconds of looper time give the main screen time to show its opening dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        DialogFragment rateUs = (DialogFragment) main.getFragmentManager().findFragmentByTag("RateUsDialog");
        assertTrue(rateUs.getDialog().isShowing());
        ((RatingBar) rateUs.getDialog().findViewById(R.id.rateUsRatingBar)).setRating(5);
        ((AlertDialog) rateUs.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click take effect before the follow-up dialog is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment onPlay = (DialogFragment) main.getFragmentManager().findFragmentByTag("RateUsOnPlayDialog");
        ((AlertDialog) onPlay.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store page is opened as the next started activity, so its intent is checked for
        // action and URI.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=it.alvovan.market", store.getDataString());
    }

    @Test
    public void withFiveGamesALoggedOutUserIsAskedToLogInWhenTheMainScreenOpens() throws Exception {
        MainActivity first = AppStart.launch();
        // Ten seconds of looper time pass, and no login dialog appears with only the two bundled
        // games.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(first.getSupportFragmentManager().findFragmentByTag("LoginManager")); // two games: not asked

        // 2 bundled + 2 downloaded + 1 created = 5 games.
        MainActivity main = restartWithGames(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The login dialog is found in the support fragment manager and the rating dialog in the
        // framework one, so each is looked up in its own manager.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);
        assertNull(main.getFragmentManager().findFragmentByTag("RateUsDialog"));
    }
}
