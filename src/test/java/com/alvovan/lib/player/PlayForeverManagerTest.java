package com.alvovan.lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Play forever: while the Welcome game plays, the player asks the stand-in server for related games and downloads
 * the next one (Zoo); the skip button hands it on through the main screen, which opens the player on it.
 * The config is the player's (see AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)
public class PlayForeverManagerTest {

    /**
     * Runs even when the test fails, so the next test starts again from AppStart.launch().
     */
    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void nextRelatedGameIsDownloadedAndTheSkipButtonPlaysIt() throws Exception {
        AppStart.launch().findViewById(R.id.main_play).performClick();
        PlayActivity welcome = AppStart.nextPlayer();
        AppStart.answerPlayForeverOnMobile(welcome, true); // Robolectric's network is mobile data: the player asks
        // The item is looked up twice: the first check keeps isLoaded() from running on null while
        // the download hasn't created the game yet.
        AppStart.runUntil("the related game", () -> Repository.getInstance().getItemByStorePK("101") != null
                && Repository.getInstance().getItemByStorePK("101").isLoaded());
        Game zoo = Repository.getInstance().getItemByStorePK("101");
        assertEquals("Zoo", zoo.getName());

        // the skip button: a first tap shows its label, a second one skips to the next game
        AppStart.tap(welcome, welcome.getSkipGameButton(), 5, 5);
        AppStart.tap(welcome, welcome.getSkipGameButton(), 5, 5);
        assertTrue(welcome.isFinishing());
        Intent main = AppStart.nextStarted(MainActivity.class);
        // Robolectric doesn't start an activity on its own, so the main screen is built from the
        // intent the player started, and the hand-on goes through it as in the app.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        PlayActivity player = AppStart.nextPlayer();
        // The new player is given Zoo's path, not Welcome's.
        assertEquals(zoo.getPath(), player.getIntent().getStringExtra(PlayGameActivity.GAME_PATH));

        // the player plays Zoo, with background music, which the mute button pauses
        GamePlayer zooPlayer = ((PlayGameView) player.findViewById(R.id.background_player_layout)).getGamePlayer();
        // The music is checked only once Zoo has started, so its player exists and plays.
        AppStart.runUntil("Zoo started", () -> zooPlayer.isGameStarted());
        assertEquals(zoo, zooPlayer.getGame());
        assertTrue(zooPlayer.backgroundMusicPlayer.isPlaying());
        // (5, 5) is inside the button, near its top left corner.
        AppStart.tap(player, player.findViewById(R.id.switch_music_button), 5, 5);
        assertFalse(zooPlayer.backgroundMusicPlayer.isPlaying());
    }
}
