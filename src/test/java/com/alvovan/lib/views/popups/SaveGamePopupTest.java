/*
 * Walks from the main screen to the player, the creator and back home, then publishes from the
 * home screen's save popup. It logs in, makes a game, opens it to play, taps edit to reach the
 * creator and waits for its loading dialog to close and its side panel to slide in, then taps
 * home. The home screen must show a save button, and ServerJobs.publish on it must return the name
 * given.
 */
package com.alvovan.lib.views.popups;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.CreatorActivity;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SaveGamePopupTest {

    @After
    public void close() {
        // Clears the account and closes the app after each test so neither carries into the next.
        LoginManager.getInstance().setCurrentAccount(null);
        AppStart.close();
    }

    @Test
    public void theCreatorsHomeOffersItsGameInTheMainScreensSavePopupWhichPublishesIt() throws Exception {
        MainActivity main = AppStart.launch();
        ServerJobs.logIn("kid", "secret");
        Game game = ServerJobs.createGame("My pets");
        main.goPlay(game.getPath());
        PlayActivity player = AppStart.openOver(main, PlayActivity.class);
        player.findViewById(R.id.editBtn).performClick();
        CreatorActivity creator = AppStart.openOver(player, CreatorActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog(); // shown while the creator loads the game
        until(() -> !loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its side panel has slid in

        creator.findViewById(R.id.home_button).performClick();
        MainActivity home = AppStart.openOver(creator, MainActivity.class);
        // The save button is looked up on the home screen opened from the creator.
        until(() -> home.findViewById(R.id.save_button) != null);
        // The result of publishing from the home screen's parent view must equal the new name
        // given.
        assertEquals("Pets at home", ServerJobs.publish(home.parentView(), game, "Pets at home"));
    }
}
