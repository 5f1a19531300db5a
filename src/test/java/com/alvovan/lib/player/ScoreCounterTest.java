package com.alvovan.lib.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Pair;
import android.view.ViewGroup;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.R;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The points a game's pages give, as GamePlayer counts them, and the stars of the end screen for them. */
@RunWith(RobolectricTestRunner.class)
public class ScoreCounterTest {

    @Test
    public void pointsFollowTheMistakesAndStarsThePoints() throws Exception {
        Activity main = AppStart.launch();
        Game welcome = Repository.getInstance().getItem(Repository.getInstance().getWelcomeGamePath());
        // prepareAsync loads the album in the background, so the pages are read only after
        // runUntil has seen it loaded.
        welcome.prepareAsync(true); // as the main screen does before playing it
        AppStart.runUntil("the Welcome pages", () -> welcome.getAlbum() != null && welcome.getAlbum().isLoaded());
        List<? extends Photo> pages = welcome.getAlbum().getReadyPhotos();
        ScoreCounter counter = new ScoreCounter(welcome, main);
        // Started before any action is set, as the player does.
        counter.gameStarted();

        // question: a point less for each mistake, but at least one
        counter.setCurrentAction(pages.get(0).getActionWithIndex(0));
        // Each page is worth 3: three mistakes would give 3 - 3 = 0, which is raised to the
        // minimum of 1.
        for (int i = 0; i < 3; i++) {
            counter.decreaceResult();
        }
        counter.answerCurrentQuestion();
        // puzzle without a mistake: all three
        counter.setCurrentAction(pages.get(3).getActionWithIndex(0));
        counter.answerCurrentQuestion();
        // text input typed right after two wrong words: one
        Action text = pages.get(4).getActionWithIndex(0);
        counter.setCurrentAction(text);
        // The state wraps the action's first shape and is set as its only state before the
        // mistakes are added, so textEntered counts them.
        ShapeState word = new ShapeState(text.getReadyShapes().get(0));
        text.setShapesStates(Collections.singletonList(word));
        word.addMistake("dog");
        word.addMistake("cap");
        word.setTextInputCorrectAnswer("cat");
        // Two wrong words: 3 - 2 = 1.
        counter.textEntered(true, word);
        assertEquals(new Pair<>(5f, true), counter.calculateResults()); // 1 + 3 + 1, the best so far
        // Three pages of 3 points each.
        assertEquals(9, counter.perfectResult());

        // all points: three stars; half or more: two; less: one
        assertEquals(3, stars(main, welcome, 9f));
        assertEquals(2, stars(main, welcome, 5f));
        assertEquals(1, stars(main, welcome, 4f));
    }

    /** Shows the end screen for that score of 9 and counts the stars that don't fade. */
    private static int stars(Activity activity, Game game, float points) throws Exception {
        GameFinishedPopup popup = new GameFinishedPopup(activity, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(popup);
        popup.setGame(game);
        popup.prepare();
        // The perfect score is 9: 9 of 9 gives three stars, 5 of 9 (half or more) two, and 4 of 9
        // one.
        popup.setup(0f, 9, new Pair<>(points, false));
        popup.show();
        // Gives the popup a second to start the fading animation of the stars it doesn't give.
        AppStart.run(1000);
        // The first star always counts; each of stars 2 and 3 that has an animation is one star
        // fewer.
        return 3 - (popup.findViewById(R.id.star2ImageView).getAnimation() == null ? 0 : 1)
                - (popup.findViewById(R.id.star3ImageView).getAnimation() == null ? 0 : 1);
    }
}
