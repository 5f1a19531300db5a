package com.alvovan.lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo.EngineType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;

/**
 * Play forever: while the Welcome game plays, the player asks the stand-in server for related games and downloads
 * the next one (Zoo); the skip button hands it on through the main screen, which opens the player on it.
 * The config is the player's (see AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)
public class PlayForeverManagerTest {

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void nextRelatedGameIsDownloadedAndTheSkipButtonPlaysIt() throws Exception {
        AppStart.launch().findViewById(R.id.main_play).performClick();
        PlayActivity welcome = AppStart.nextPlayer();
        AppStart.answerPlayForeverOnMobile(welcome, true); // Robolectric's network is mobile data: the player asks
        AppStart.runUntil("the related game", () -> Repository.getInstance().getItemByStorePK("101") != null
                && Repository.getInstance().getItemByStorePK("101").isLoaded());
        Game zoo = Repository.getInstance().getItemByStorePK("101");
        assertEquals("Zoo", zoo.getName());

        // the skip button: a first tap shows its label, a second one skips to the next game
        AppStart.tap(welcome, welcome.getSkipGameButton(), 5, 5);
        AppStart.tap(welcome, welcome.getSkipGameButton(), 5, 5);
        assertTrue(welcome.isFinishing());
        Intent main = AppStart.nextStarted(MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        PlayActivity player = AppStart.nextPlayer();
        assertEquals(zoo.getPath(), player.getIntent().getStringExtra(PlayGameActivity.GAME_PATH));

        // the player plays Zoo, with background music, which the mute button pauses
        GamePlayer zooPlayer = ((PlayGameView) player.findViewById(R.id.background_player_layout)).getGamePlayer();
        AppStart.runUntil("Zoo started", () -> zooPlayer.isGameStarted());
        assertEquals(zoo, zooPlayer.getGame());
        assertTrue(zooPlayer.backgroundMusicPlayer.isPlaying());
        AppStart.tap(player, player.findViewById(R.id.switch_music_button), 5, 5);
        assertFalse(zooPlayer.backgroundMusicPlayer.isPlaying());
    }

    @Test
    public void theEndScreensCountdownToTheNextGameStopsWhenTheGameIsReplayed() throws Exception {
        AppStart.launch().findViewById(R.id.main_play).performClick();
        PlayActivity welcome = AppStart.nextPlayer();
        AppStart.answerPlayForeverOnMobile(welcome, true);
        AppStart.runUntil("the related game", () -> Repository.getInstance().getItemByStorePK("101") != null
                && Repository.getInstance().getItemByStorePK("101").isLoaded());

        // the last page's next ends Welcome: the end screen counts down to Zoo, and Replay is tapped before it ends
        GamePlayer player = ((PlayGameView) welcome.findViewById(R.id.background_player_layout)).getGamePlayer();
        player.goToPhoto(5);
        AppStart.runUntil("the video", () -> player.getCurrentPhoto().getEngineType() == EngineType.VIDEO_ENGINE);
        AppStart.run(1000);
        AppStart.tap(welcome, welcome.findViewById(R.id.next_for_video), 5, 5);
        View popup = welcome.findViewById(R.id.popup);
        AppStart.runUntil("the end screen", () -> popup.getVisibility() == View.VISIBLE);
        AppStart.tap(welcome, popup.findViewById(R.id.replayBtn), 5, 5);
        PlayActivity replay = AppStart.openOver(welcome, PlayActivity.class);
        assertEquals(welcome.getIntent().getStringExtra(PlayGameActivity.GAME_PATH), replay.getIntent().getStringExtra(PlayGameActivity.GAME_PATH));
        for (Instant end = Instant.now().plusSeconds(5); Instant.now().isBefore(end); ) {
            AppStart.run(100); // the countdown runs on a timer thread: 3.6 s of real time
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
