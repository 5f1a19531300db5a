package com.alvovan.lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Shape;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Play: the main screen's play button opens the player on the bundled Welcome game, whose pages are played one by one
 * to the end screen. The config is the player's (see AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)
public class GamePlayerTest {

    @Test
    public void welcomeGameIsPlayedPageByPageToItsStars() throws Exception {
        PlayActivity activity = openWelcome();
        PlayGameView view = activity.findViewById(R.id.background_player_layout);
        GamePlayer player = view.getGamePlayer();
        AppStart.runUntil("the question", () -> pageReady(player, view, EngineType.QUESTION_ENGINE));
        float s = view.getPathScale(); // view pixels to a unit of the traced shapes (a 1024 x 768 page)

        // question "where is the red square" (200..400): replay says it again; a tap beside it is a mistake, in it right
        AppStart.run(1000);
        // One second after the page is ready the question has been said, so the status is IDLE
        // before the replay.
        assertEquals(GamePlayer.SoundStatus.IDLE, player.currentSoundStatus);
        View controls = (View) activity.findViewById(R.id.switch_music_button).getParent(); // the end screen has a replay too
        AppStart.tap(activity, controls.findViewById(R.id.replayBtn), 5, 5);
        assertEquals(GamePlayer.SoundStatus.QUESTION_PLAYING, player.currentSoundStatus);
        AppStart.run(1000);
        // (500,300) is outside the 200..400 square and (250,350) is inside it. Both are scaled by
        // s into view pixels.
        AppStart.tap(activity, view, 500 * s, 300 * s);
        AppStart.run(1000);
        // mistakesByQuestion is indexed by question, and 0 is this page's.
        assertEquals(1, player.scoreCounter.mistakesByQuestion[0]);
        AppStart.tap(activity, view, 250 * s, 350 * s);
        AppStart.runUntil("the reading page", () -> player.getCurrentPhotoIndex() == 1);
        assertTrue(player.scoreCounter.questionsAnswers[0]);

        // reading: it turns by itself once read; soundboard: a tap on a shape plays its sound, next goes on
        AppStart.runUntil("the soundboard", () -> pageReady(player, view, EngineType.SOUNDBOARD_ENGINE));
        List<? extends Shape> shapes = player.getCurrentAction().getReadyShapes();
        AppStart.tap(activity, view, 250 * s, 350 * s);
        // Only the tapped shape, the first one, counts as tapped.
        assertTrue(player.scoreCounter.isShapeTapped(shapes.get(0)));
        assertFalse(player.scoreCounter.isShapeTapped(shapes.get(1)));
        AppStart.run(1000);
        AppStart.tap(activity, activity.findViewById(R.id.next_slide_button), 5, 5);

        // puzzle: each piece, shown shifted by its transform, dragged to its place snaps there
        AppStart.runUntil("the puzzle", () -> pageReady(player, view, EngineType.PUZZLE_ENGINE));
        float[] centersX = {250, 700};
        for (int i = 0; i < 2; i++) {
            Shape piece = player.getCurrentAction().getReadyShapes().get(i);
            // Each piece starts shifted by its translate. It is grabbed there and dropped on its
            // own centre, (250,350) or (700,350).
            float x = (centersX[i] + piece.getTranslate().first) * s;
            float y = (350 + piece.getTranslate().second) * s;
            AppStart.drag(activity, view, x, y, centersX[i] * s, 350 * s);
            AppStart.run(500);
        }
        // Both pieces count as correct once they are dropped in place.
        assertEquals(2, player.scoreCounter.mCorrectPuzzleAnswersCounter);

        // text input: the typed answer is checked, "dog" is a mistake, "cat" is right
        AppStart.runUntil("the text input", () -> pageReady(player, view, EngineType.TEXT_INPUT_ENGINE));
        EditText input = find(view, EditText.class);
        input.setText("dog");
        // IME_ACTION_DONE submits the typed answer as the keyboard's done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.run(1000);
        // The text input's mistakes are kept at index 4.
        assertEquals(1, player.scoreCounter.mistakesByQuestion[4]);
        input.setText("cat");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // video: the YouTube stand-in fails to start, the player says so, and its next button ends the game
        AppStart.runUntil("the video", () -> pageReady(player, view, EngineType.VIDEO_ENGINE));
        // The right text answer is recorded at index 4 by the time the next page is ready.
        assertTrue(player.scoreCounter.questionsAnswers[4]);
        assertEquals(activity.getString(R.string.problem_playing_video), ShadowToast.getTextOfLatestToast());
        AppStart.run(1000);
        AppStart.tap(activity, activity.findViewById(R.id.next_for_video), 5, 5);

        // 2 + 3 + 2 points of 9: two stars, the third fades
        View popup = activity.findViewById(R.id.popup);
        AppStart.runUntil("the end screen", () -> popup.getVisibility() == View.VISIBLE);
        AppStart.run(2000);
        assertEquals(GamePlayer.GameState.FINISHED, player.getGameState());
        // 7 of 9 is 77.78%, yet 77% is shown: the fraction is dropped, not rounded.
        assertEquals("77%", ((TextView) popup.findViewById(R.id.resultTextView)).getText().toString());
        // The third star has an animation because it fades; the second has none.
        assertNotNull(popup.findViewById(R.id.star3ImageView).getAnimation());
        assertNull(popup.findViewById(R.id.star2ImageView).getAnimation());
    }

    @Test
    public void mistakesGetTheirOwnAnswers() throws Exception {
        PlayActivity activity = openWelcome();
        PlayGameView view = activity.findViewById(R.id.background_player_layout);
        GamePlayer player = view.getGamePlayer();
        AppStart.runUntil("the question", () -> pageReady(player, view, EngineType.QUESTION_ENGINE));
        float s = view.getPathScale();

        // a tap beside the traced square plays its wrong answer; after two of them the next shows the square (help)
        for (int i = 1; i <= 2; i++) {
            // Each of the first two wrong taps plays a wrong answer and counts one mistake.
            AppStart.tap(activity, view, 500 * s, 300 * s);
            assertEquals(GamePlayer.SoundStatus.WRONG_ANSWER_PLAYING, player.currentSoundStatus);
            AppStart.run(1500);
            assertEquals(i, player.scoreCounter.mistakesByQuestion[0]);
        }
        AppStart.tap(activity, view, 500 * s, 300 * s);
        // The third wrong tap, after two mistakes, is not counted. The count stays 2 and the page
        // does not move on.
        assertEquals(GamePlayer.SoundStatus.QUESTION_PENDING, player.currentSoundStatus); // said again while shown
        AppStart.run(1500);
        assertEquals(2, player.scoreCounter.mistakesByQuestion[0]);
        assertEquals(0, player.getCurrentPhotoIndex());

        // soundboard (chosen in the page menu): a tap outside every shape plays none and shows them all
        player.goToPhoto(2);
        AppStart.runUntil("the soundboard", () -> pageReady(player, view, EngineType.SOUNDBOARD_ENGINE));
        AppStart.run(2500); // the shapes shown after its recording have faded
        // (480,650) is outside every shape. No shape state is recorded, and both shapes are shown.
        AppStart.tap(activity, view, 480 * s, 650 * s);
        AppStart.run(200);
        assertTrue(player.scoreCounter.getShapeStates().isEmpty());
        int shown = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            // Counts only ShapeTop children that are visible at all.
            shown += view.getChildAt(i) instanceof ShapeTop && view.getChildAt(i).getAlpha() > 0 ? 1 : 0;
        }
        assertEquals(2, shown);
    }

    @After
    public void close() {
        AppStart.close();
    }

    /** The Welcome game opened by the main screen's play button, without the next games (play forever). */
    private static PlayActivity openWelcome() throws Exception {
        AppStart.launch().findViewById(R.id.main_play).performClick();
        PlayActivity activity = AppStart.nextPlayer();
        // Answering false here keeps the player on the Welcome game alone.
        AppStart.answerPlayForeverOnMobile(activity, false);
        return activity;
    }

    private static boolean pageReady(GamePlayer player, PlayGameView view, EngineType engine) {
        // the score counter is told of the page when its transition has finished
        return player.getCurrentPhoto().getEngineType() == engine && view.getBackgroundImage() != null
                && player.scoreCounter.getCurrentAction() == player.getCurrentAction();
    }

    /**
     * Depth-first: children are searched before the view itself, and the first match is returned.
     * Gives null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }
}
