/*
 * Robolectric tests of a first launch and of a relaunch. AppStart.launch yields the main activity:
 * its visible texts are gathered by walking the window's view tree, and every installed Repository
 * game is summed up as one string of its name, page engine markers and mode flags. The second test
 * downloads one game and creates another through ServerJobs, then restarts. It checks that the
 * version parameter is added to URLs and that each saved path still starts PlayActivity with that
 * path as its GAME_PATH extra.
 */
package com.alvovan.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.server.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The start: the launcher's splash installs the bundled games and opens the main screen. With -Dstart.print it prints that screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherInstallsBundledGamesAndOpensMainScreen() throws Exception {
        Activity main = AppStart.launch();

        List<String> texts = new ArrayList<>();
        visibleTexts(main.getWindow().getDecorView(), texts);
        List<String> games = new ArrayList<>();
        for (Game game : Repository.getInstance().getItems()) {
            List<String> engines = new ArrayList<>();
            for (Photo photo : game.getAlbum().getPhotos()) {
                engines.add(photo.getEngineType().getEngineTypeMarker());
            }
            // Each entry reads like "Challenge [Q, P] challenge": the name, then the engine
            // markers in album page order, then " challenge" when quiz mode is on, then " welcome"
            // when the path equals the repository's welcome path, so one set comparison checks all
            // three.
            games.add(game.getName() + " " + engines + (game.getAlbum().isQuizModeEnabled() ? " challenge" : "")
                    + (game.getPath().equals(Repository.getInstance().getWelcomeGamePath()) ? " welcome" : ""));
        }
        if (Boolean.getBoolean("start.print")) {
            System.out.println("Main screen: " + texts + "\nInstalled games (name, page engines, modes): " + games);
        }
        // containsAll lets other texts appear on the screen; the message is the whole list, so a
        // failure shows what was visible.
        assertTrue(texts.toString(), texts.containsAll(List.of("Play", "Artist", "More games", "Share")));
        // A set, so install order is ignored, but a missing, extra or differently summarised game
        // fails.
        assertEquals(Set.of("Welcome [Q, R, A, P, T, V] welcome", "Challenge [Q, P] challenge"), new HashSet<>(games));
    }

    @Test
    public void aRestartKeepsTheDownloadedAndCreatedGamesWhichPlayAndTheUrlsCarryTheVersion() throws Exception {
        AppStart.launch();
        // Paths are taken before the restart, so the loop below proves both games survive it.
        String zoo = ServerJobs.download("101").getPath();
        String mine = ServerJobs.createGame("Mine").getPath();

        MainActivity main = AppStart.restart();
        // After a restart, any URL passed through addNecesaryParamsToURL must still end with the
        // version parameter.
        assertTrue(ConnectionManager.addNecesaryParamsToURL("https://www.kidsplay.example/store/news/2/").endsWith("&ver=1.0"));
        for (String path : List.of(zoo, mine)) {
            main.goPlay(path);
            // nextStarted is read after each goPlay, so each path must yield its own PlayActivity
            // intent in turn.
            assertEquals(path, AppStart.nextStarted(PlayActivity.class).getStringExtra(PlayGameActivity.GAME_PATH));
        }
    }

    /**
     * Depth-first, parent before children, so texts come in layout order; isShown drops views
     * hidden themselves or through an ancestor.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a leaf view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
