/*
 * Builds a game the way the creator screens do: a question photo with a recorded question whose
 * path has a curve, and a puzzle photo with one shape. It saves the game into a temporary folder
 * and loads it back. The fast XML loader gives the game's name, cover type and order, and
 * GameXmlRepresentation gives the full album, which is also loaded 64 times at once to check
 * parallel loading. Question and shape points are read by both the fast points loader and the full
 * loader and compared with what was saved.
 */
package com.alvovan.lib.repository.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class GameFastLoadFromXmlTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void gameSavedByTheCreatorLoadsBackFastAndFull() throws Exception {
        String destination = SettingsWrapper.DESTINATION_FOLDER;
        // DESTINATION_FOLDER is a static field, so games are saved into the per-test temporary
        // folder, and the old value is put back in finally even when an assert fails.
        SettingsWrapper.DESTINATION_FOLDER = mTemp.getRoot().getAbsolutePath();
        try {
            saveAndLoad();
        } finally {
            SettingsWrapper.DESTINATION_FOLDER = destination;
        }
    }

    private void saveAndLoad() throws Exception {
        // One blank 400 by 300 bitmap serves as both photos and as the question's shape image.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The path is move, line, cubic, line and close; the control points of the cubic point are
        // checked separately below.
        List<Point> questionPath = Arrays.asList(new Point(Point.POINT_MOVE_TO, 10, 10),
                new Point(Point.POINT_LINE_TO, 110, 10), new Point(Point.POINT_CUBE_TO, 110, 60, 130, 20, 130, 50),
                new Point(Point.POINT_LINE_TO, 10, 60), new Point(Point.POINT_CLOSE, 0, 0));
        List<Point> shapePath = Arrays.asList(new Point(Point.POINT_MOVE_TO, 5, 5),
                new Point(Point.POINT_LINE_TO, 50, 5), new Point(Point.POINT_LINE_TO, 50, 40), new Point(Point.POINT_CLOSE, 0, 0));

        // as GameCreatorGridAdapter and GameCreatorActivity build a game
        MutableGame game = MutableGame.createNewGame();
        MutablePhoto questionPhoto = game.getAlbum().addPhotoFromBitmap(image);
        MutableQuestion question = questionPhoto.addQuestion();
        question.setName("Where is the lion?");
        String recording = question.getFutureQuestionRecordingPath();
        // An empty file is enough for the question to take as its recording.
        new FileOutputStream(recording).close();
        question.questionRecordedSuccesfully(recording);
        question.setPoints(new ArrayList<Point>(questionPath));
        question.saveShapeImage(image);
        MutablePhoto puzzlePhoto = game.getAlbum().addPhotoFromBitmap(image);
        // The puzzle activity becomes the photo's first activity, and the shape is added to it.
        puzzlePhoto.addPuzzleActivity();
        MutableActivityType puzzle = puzzlePhoto.getActivities().get(0);
        puzzle.addShapeFromPoints(shapePath);
        game.setName("Zoo trip");
        game.save(RuntimeEnvironment.getApplication());

        Game fast = new GameFastLoadFromXml().fastLoadInfoToGame(game.getPath());
        assertEquals("Zoo trip", fast.getName());
        assertEquals(game.getCoverType(), fast.getCoverType());
        // A newly created game is read back with order 0.
        assertEquals(Integer.valueOf(0), fast.getOrder());

        // as Game's loading task does
        Album album = GameXmlRepresentation.loadWithPath(fast.getPlistPath());
        assertEquals("Zoo trip", album.getName());
        assertEquals(2, album.getPhotos().size());
        // games load at once (each game's loading task has its own executor), and each album loads
        ExecutorService loaders = Executors.newFixedThreadPool(8);
        List<Future<Album>> loads = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            loads.add(loaders.submit(() -> GameXmlRepresentation.loadWithPath(fast.getPlistPath())));
        }
        for (Future<Album> load : loads) {
            assertNotNull(load.get());
        }
        loaders.shutdown();
        Photo loadedQuestionPhoto = album.getPhotos().get(0);
        assertEquals(Photo.EngineType.QUESTION_ENGINE, loadedQuestionPhoto.getEngineType());
        assertEquals(Photo.EngineType.PUZZLE_ENGINE, album.getPhotos().get(1).getEngineType());
        assertEquals(1, loadedQuestionPhoto.getQuestions().size());
        Question loaded = loadedQuestionPhoto.getQuestions().get(0);
        assertEquals("Where is the lion?", loaded.getName());
        // The photo's image path must point at a real file, which shows the image was saved with
        // the game.
        assertTrue(new File(loadedQuestionPhoto.getImagePath()).isFile());
        assertTrue(loaded.isCompleted()); // its recording and shape image are found where the plist says

        // the question's points: the fast loader (Question's loading task) and the full one agree with what was saved
        assertSamePath(questionPath, new PointsFastLoadFromXml().fastLoadInfoFromQuestion(loaded));
        // The full loader sets the points on the question itself, while the fast loader returns
        // them as a list.
        GameXmlRepresentation.setPointsForQuestion(loaded);
        assertSamePath(questionPath, loaded.getPoints());
        List<Point> fastControl = new PointsFastLoadFromXml().fastLoadInfoFromQuestion(loaded);
        // For Point(POINT_CUBE_TO, 110, 60, 130, 20, 130, 50), the first control x comes back as
        // 130 and the second control y as 50. assertSamePath compares only type, x and y, so these
        // values are checked here.
        assertEquals(130f, fastControl.get(2).getCP1X(), 0f);
        assertEquals(50f, fastControl.get(2).getCP2Y(), 0f);

        // the puzzle shape's points, both ways (ActivityType's loading task, then the full loader)
        ActivityType loadedPuzzle = album.getPhotos().get(1).getActivities().get(0);
        assertEquals(1, loadedPuzzle.getShapes().size());
        // Unlike the question loader, the activity loader returns nothing and writes the points
        // into the activity's shapes.
        new PointsFastLoadFromXml().fastLoadInfoFromActivity(loadedPuzzle);
        assertSamePath(shapePath, loadedPuzzle.getShapes().get(0).getPoints());
        // Loading the same shapes again with the full loader must leave the points unchanged.
        GameXmlRepresentation.setShapesForActivity(loadedPuzzle);
        assertSamePath(shapePath, loadedPuzzle.getShapes().get(0).getPoints());
    }

    /**
     * Compares two paths point by point on type, x and y, with exact float equality; each message
     * names the index that differs.
     */
    private static void assertSamePath(List<Point> expected, List<? extends Point> actual) {
        assertNotNull(actual);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals("type of " + i, expected.get(i).getType(), actual.get(i).getType());
            assertEquals("x of " + i, expected.get(i).getX(), actual.get(i).getX(), 0f);
            assertEquals("y of " + i, expected.get(i).getY(), actual.get(i).getY(), 0f);
        }
    }
}
