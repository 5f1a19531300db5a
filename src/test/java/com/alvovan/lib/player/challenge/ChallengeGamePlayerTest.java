/*
 * Drives the Challenge player end to end under Robolectric. Each test opens a game from the main
 * screen and waits on the main looper with AppStart helpers until the player's timer runs. It then
 * taps, drags or calls the player directly, and checks lives, game state, the end popup's score or
 * the report the server received. Time is advanced by idling the main looper, so the 120 s game
 * ends without real waiting. The teardown logs out and closes the app, so state held in singletons
 * does not carry into the next test.
 */
package com.alvovan.lib.player.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Challenge mode: the bundled Challenge game (120 s for the whole game, 3 lives) opened from the main screen, played
 * once until its time runs out and once more, from its end screen's replay, without a mistake.
 * The config is the player's (see AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)
public class ChallengeGamePlayerTest {

    /**
     * Plays one failed round and then one perfect replay. The replay is a new PlayActivity, so its
     * view, player and popup are looked up again rather than reused.
     */
    @Test
    public void challengeEndsWhenItsTimeRunsOutAndScoresItsTimeAndLivesWhenWon() throws Exception {
        PlayActivity activity = openChallenge();
        PlayGameView view = activity.findViewById(R.id.background_player_layout);
        ChallengeGamePlayer player = (ChallengeGamePlayer) view.getGamePlayer();
        // Input is sent only after the timer starts; the tests use this as the sign that the first
        // question is being asked.
        AppStart.runUntil("the question", () -> player.isTimerRunning());
        // The path scale maps game coordinates to view pixels, so every tap and drag point below
        // is a game coordinate times s.
        float s = view.getPathScale();
        assertEquals(3, player.getAvailableLives());

        // a tap beside the blue square (600..800, 300..500) costs a life and the question; then the 120 s run out
        AppStart.tap(activity, view, 300 * s, 400 * s);
        // A wrong answer moves the player on to photo 1, the puzzle, as well as taking one of the
        // three lives.
        AppStart.runUntil("the puzzle", () -> player.getCurrentPhotoIndex() == 1);
        assertEquals(2, player.getAvailableLives());
        // Advances the main looper's clock by the full 120 s in one step, so the timer expires at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        View popup = activity.findViewById(R.id.challenge_finished_popup);
        AppStart.runUntil("the end screen", () -> popup.getVisibility() == View.VISIBLE);
        assertEquals(GamePlayer.GameState.FINISHED, player.getGameState());
        // No answer was right, so the answer share is 0 of 2. A failed challenge adds no lives or
        // time bonus, so the total is 0.
        assertEquals("0", ((TextView) popup.findViewById(R.id.total_score_value)).getText()); // failed: no bonus

        // replayed without a mistake: all answers (100), all lives (100) and the time left count
        popup.findViewById(R.id.replayBtn).performClick();
        // The replay button starts a new player activity, which is taken here as the next one
        // started.
        activity = AppStart.nextPlayer();
        PlayGameView replayView = activity.findViewById(R.id.background_player_layout);
        ChallengeGamePlayer replay = (ChallengeGamePlayer) replayView.getGamePlayer();
        AppStart.runUntil("the question", () -> replay.isTimerRunning());
        // The point 700, 400 lies inside the blue square, so this answer is right.
        AppStart.tap(activity, replayView, 700 * s, 400 * s);
        // Waits for the puzzle photo with its timer running, so the drag below counts as an
        // answer.
        AppStart.runUntil("the puzzle", () -> replay.getCurrentPhotoIndex() == 1 && replay.isTimerRunning());
        AppStart.run(1000);
        // The puzzle photo's one piece is read from the game, so the drag can start where the
        // piece is drawn.
        Shape piece = replay.getGame().getAlbum().getReadyPhotos().get(1).getActions().get(0).getReadyShapes().get(0);
        // Drags from 500, 350 moved by the piece's translate back to 500, 350 itself, cancelling
        // the offset; with its single piece placed, the game ends.
        AppStart.drag(activity, replayView, (500 + piece.getTranslate().first) * s, (350 + piece.getTranslate().second) * s,
                500 * s, 350 * s);
        View replayPopup = activity.findViewById(R.id.challenge_finished_popup);
        AppStart.runUntil("the end screen", () -> replayPopup.getVisibility() == View.VISIBLE);
        assertEquals(3, replay.getAvailableLives());
        assertTrue(replay.getTimeLeft() > 100);
        // Both answers right (100) and all three lives left (100) give 200. The time bonus is the
        // share of 120 s left: with 110 s left it is 110 * 100 / 120 = 91 in integer arithmetic,
        // and the popup shows 291.
        assertEquals(String.valueOf(200 + replay.getTimeLeft() * 100 / 120),
                ((TextView) replayPopup.findViewById(R.id.total_score_value)).getText());
    }

    /**
     * Each wrong answer takes one life; the third leaves none, ends the game and stops the timer.
     */
    @Test
    public void livesRunOutAfterAsManyMistakesAsConfigured() throws Exception {
        PlayActivity activity = openChallenge();
        ChallengeGamePlayer player = (ChallengeGamePlayer) ((PlayGameView) activity.findViewById(R.id.background_player_layout)).getGamePlayer();
        AppStart.runUntil("the question", () -> player.isTimerRunning());
        // Counts the expected lives down from 2 after the first mistake to 0 after the third.
        for (int lives = 2; lives >= 0; lives--) {
            player.handleWrongAnswer(); // as a wrong puzzle piece or typed word is answered
            assertEquals(lives, player.getAvailableLives());
        }
        View popup = activity.findViewById(R.id.challenge_finished_popup);
        AppStart.runUntil("the end screen", () -> popup.getVisibility() == View.VISIBLE);
        assertEquals(GamePlayer.GameState.FINISHED, player.getGameState());
        assertFalse(player.isTimerRunning());
    }

    /**
     * Plays a saved copy of Challenge whose settings give no time limit and three lives, and
     * checks that five seconds spent on its first question cost nothing.
     */
    @Test
    public void aChallengeOfLivesAloneTakesNoLifeWhileItsQuestionWaits() throws Exception {
        MainActivity main = AppStart.launch();
        Game challenge = Repository.getInstance().getItemByStorePK("11010");
        // Loads the bundled game and its album so that it can be copied.
        challenge.prepareAsync(true);
        AppStart.runUntil("the game", () -> challenge.isLoaded() && challenge.getAlbum().isLoaded());
        // The copy is a mutable game built from the loaded one. Saving it and registering its path
        // below lets the main screen open it by path.
        MutableGame livesAlone = MutableGame.gameWithGame(challenge);
        livesAlone.buildExtendedInfo(true, 0.0, 3, true); // the creator's challenge settings at 00 : 00 and 3 lives
        livesAlone.save(RuntimeEnvironment.getApplication());
        Repository.getInstance().createOrUpdateGame(livesAlone.getPath());
        main.onPlayGameClicked(livesAlone.getPath());
        PlayActivity activity = AppStart.nextPlayer();
        AppStart.answerPlayForeverOnMobile(activity, false);
        ChallengeGamePlayer player = (ChallengeGamePlayer) ((PlayGameView) activity.findViewById(R.id.background_player_layout)).getGamePlayer();
        // Five seconds of looper time pass with no input; a lost life or a started timer would
        // fail the asserts below.
        AppStart.run(5000);
        assertEquals(3, player.getAvailableLives());
        assertFalse(player.isTimerRunning());
    }

    /**
     * Logs in, downloads a store game and lets its 120 s run out. The score is then posted to the
     * server as an album report for the logged-in user.
     */
    @Test
    public void theScoreOfAStoreGameIsReportedToTheServer() throws Exception {
        MainActivity main = AppStart.launch();
        ServerJobs.logIn("kid", "secret");
        new GameMetaInfo("103").initiateDownloadWithPremiumStatusChecking(); // Quiz: a copy of Challenge, as a link asks
        // The item is null until the download adds it, so it is checked for null before isLoaded
        // is called.
        AppStart.runUntil("the download", () -> Repository.getInstance().getItemByStorePK("103") != null
                && Repository.getInstance().getItemByStorePK("103").isLoaded());
        main.onPlayGameClicked(Repository.getInstance().getItemByStorePK("103").getPath());
        PlayActivity activity = AppStart.nextPlayer();
        AppStart.answerPlayForeverOnMobile(activity, false);
        ChallengeGamePlayer player = (ChallengeGamePlayer) ((PlayGameView) activity.findViewById(R.id.background_player_layout)).getGamePlayer();
        AppStart.runUntil("the question", () -> player.isTimerRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The report is sent after the game ends and not at once, so the test waits until the
        // server has recorded one.
        AppStart.runUntil("the score report", () -> !StubServer.reports("albumReport").isEmpty());
        StubServer.Report report = StubServer.reports("albumReport").get(0);
        // User, album id and version are compared as one string, so a mismatch shows all three
        // values.
        assertEquals("kid 13 1", report.user + " " + report.params.get("album_id") + " " + report.params.get("version"));
        // The report parameter is JSON text. It is also the failure message, so a failing run
        // prints the whole report.
        assertTrue(report.params.get("report"), report.params.get("report").contains("\"totalQuestions\":2"));
    }

    /**
     * Runs after every test: clears any logged-in account, which the score report test sets, then
     * closes the app through AppStart.
     */
    @After
    public void close() {
        LoginManager.getInstance().setCurrentAccount(null);
        AppStart.close();
    }

    /** The bundled Challenge game played from the main screen as a play link for it (it.alvovan://play/11010) asks. */
    static PlayActivity openChallenge() throws Exception {
        // Starts the main screen and opens the bundled game by the path the repository keeps for
        // its store key.
        AppStart.launch().onPlayGameClicked(Repository.getInstance().getItemByStorePK("11010").getPath());
        PlayActivity activity = AppStart.nextPlayer();
        // Every player opened in these tests answers this prompt with false.
        AppStart.answerPlayForeverOnMobile(activity, false);
        return activity;
    }
}
