/*
 * Drives the game creator under Robolectric in three tests. The first builds a game from artist
 * pictures, records and traces a question, reorders pages, picks music, then checks the saved
 * plist and that the player plays the recording. The second edits an existing game through the
 * player's edit button. The third covers empty and unfinished games. setUp hooks the shadow media
 * player so each file the app opens for playback is appended to mSounds, which plays() polls;
 * creator() keeps every controller in mCreators so tearDown can pause it. idle, waitFor and
 * started move the main looper's fake clock forward, and waitFor also sleeps real time so
 * background threads progress.
 */
package com.alvovan.lib.activities.gamecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvovan.lib.ArtistScreen;
import com.alvovan.lib.CreatorActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.artist.utils.ArtistUtils;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.loader.PlistKeys;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.views.popovers.PopoverView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class GameCreatorActivityTest {

    /**
     * Paths of the files opened for playback, in the order the descriptor transform resolved them;
     * appended only by the transform and read by plays().
     */
    private final List<String> mSounds = new ArrayList<>();
    /**
     * Every controller built by creator(), kept so tearDown can pause each one after the test.
     */
    private final List<ActivityController<CreatorActivity>> mCreators = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric decodes no audio: every source plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the app plays files by descriptor: the files it plays are noted (Linux names a descriptor's file)
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            // The private "fd" field holds the descriptor's number; /proc/self/fd/N is a symbolic
            // link to the opened file, so reading it gives the real path that plays() later
            // compares against.
            try {
                Field fd = FileDescriptor.class.getDeclaredField("fd");
                fd.setAccessible(true);
                mSounds.add(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString());
            } catch (Exception e) {
                // A failure to resolve the path is rethrown so the test fails instead of silently
                // missing a sound.
                throw new IllegalStateException(e);
            }
            // The key handed back to the shadow is the path just recorded followed by "@" and the
            // offset.
            return mSounds.get(mSounds.size() - 1) + "@" + offset;
        });
        // Tests call Repository.getInstance(), and the creator uses the repository too, so it is
        // initialised before any activity or game is built.
        Repository.initWithContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Only creators built through creator() are paused here; the players built in plays() or
        // the edit test are not tracked.
        for (ActivityController<CreatorActivity> creator : mCreators) {
            creator.pause(); // it stops listening to logins (LoginManager outlives the test)
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createsAGameFromTheArtistsPageAndPlaysIt() throws Exception {
        // picture() saves a 2048x1536 bitmap to a file and passes its Uri as the intent data, so
        // the creator starts with one page made from it.
        CreatorActivity creator = creator(new Intent().setData(picture()));
        idle(2000); // the new page's animation ends: it is selected and the engines are offered, over the content
        PopoverView engines = popover(creator);
        // The engines popover must start at the parent's left edge and span its full width.
        assertEquals(0, engines.getLeft());
        assertEquals(creator.parentView().getWidth(), engines.getWidth());
        engines.findViewById(R.id.question_view).performClick();
        idle(2000);

        // The same button starts and stops recording: this first click starts, the click under
        // clickWhileTimeRuns stops it.
        View record = creator.findViewById(R.id.record_question_button);
        record.performClick();
        idle(2000);
        clickWhileTimeRuns(record); // stop: the first recording goes on to tracing the answer's shape
        idle(2000);
        // Only after the stop does the creator ask for the answer's shape; traceCircle then draws
        // a closed loop on the background player layout.
        assertEquals(GameCreatorActivity.State.QUESTION_SHAPE, creator.getCurrentState());
        traceCircle(creator.findViewById(R.id.background_player_layout));
        creator.findViewById(R.id.trace_done_text_view).performClick();
        idle(2000);
        // Finishing the page leaves it with one recorded, traced question, so it counts as ready
        // in the saved plist.
        creator.findViewById(R.id.photo_done_button).performClick();
        idle(2000);

        // a second page from the artist, then dragged before the first
        GameCreatorGrid grid = creator.findViewById(R.id.movable_grid);
        ((View) grid.getAddPhotoView().getParent()).performClick();
        Intent artist = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(ArtistScreen.class.getName(), artist.getComponent().getClassName());
        // Returning RESULT_OK with a new picture adds a second page; its popover appears
        // asynchronously, hence waitFor before using it.
        shadowOf(creator).receiveResult(artist, Activity.RESULT_OK, new Intent().setData(picture()));
        waitFor(() -> popover(creator) != null);
        popover(creator).findViewById(R.id.done_text_view).performClick();
        idle(500);
        // The grid's cell container sits two levels above the add-photo view and holds one child
        // per page, first page at index 0.
        ViewGroup cells = (ViewGroup) grid.getAddPhotoView().getParent().getParent();
        // The drop point: 50 px into the second cell.
        int second = cells.getChildAt(1).getLeft() + 50;
        // The drag is sent in this order: DOWN inside the first cell, a long click on its image, a
        // short move to (60,50), a move into the second cell, and UP there; the page order
        // asserted below depends on this swap.
        cells.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        cells.getChildAt(0).findViewById(R.id.photo_image_view).performLongClick();
        cells.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 50, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, second, 50, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, second, 50, 0));

        creator.findViewById(R.id.music_button).performClick();
        idle(500);
        ListView tracks = popover(creator).findViewById(R.id.music_list_view);
        // The first item of the music list is chosen.
        tracks.performItemClick(null, 0, 0); // Cuckoo to You
        popover(creator).findViewById(R.id.done_text_view).performClick();
        idle(500);

        creator.findViewById(R.id.play_button).performClick(); // no name entered
        // started waits until the creator's next started activity is PlayActivity and takes it.
        Intent play = started(creator, PlayActivity.class);
        String path = play.getStringExtra(PlayGameActivity.GAME_PATH);
        // GAME_PATH names the saved game's directory; albumModal.plist there holds its name, music
        // file and pages.
        Map<String, Object> plist = Plist.load(new File(path, "albumModal.plist"));
        assertTrue(((String) plist.get("name")).matches("Game \\d+")); // no name entered: one is made
        assertEquals("MediaResources/Music/Cuckoo to You.mp3", plist.get("musicFile"));
        List<Map<String, Object>> pages = (List<Map<String, Object>>) plist.get("photos");
        assertEquals(0, pages.get(0).get("isReady")); // the page added later, moved first
        // The page made first, with its recorded and traced question, now sits second and is
        // ready.
        assertEquals(1, pages.get(1).get("isReady"));
        Map<String, Object> question = ((List<Map<String, Object>>) pages.get(1).get("questions")).get(0);
        // The question's recording path is stored relative to the game directory.
        File recording = new File(path, (String) question.get(PlistKeys.Question.FILE_PATH_QUESTION_RECORDING_KEY));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(recording)) {
            // Requiring exactly two bytes also fails the test for an empty recording file.
            assertEquals(2, in.read(head));
        }
        assertTrue("an MP3 frame", head[0] == (byte) 0xFF && (head[1] & 0xE0) == 0xE0);
        // The repository's entry for the same path carries the generated name.
        assertEquals(plist.get("name"), Repository.getInstance().getItem(path).getName());

        // A fresh player is built from the same intent; it passes only if the recording's path
        // appears among the played files.
        assertTrue(plays(play, recording));
    }

    @Test
    public void editsAGameFromThePlayersEditButtonAndTheChangesArePlayed() throws Exception {
        MutableGame made = MutableGame.createNewGame(); // an existing game with a traced, recorded question
        // A blank 400x300 bitmap becomes the single page, with one question added to it.
        MutableQuestion madeQuestion = made.getAlbum().addPhotoFromBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)).addQuestion();
        String madeRecording = madeQuestion.getFutureQuestionRecordingPath();
        // An empty file is created at the path the question will use for its recording before the
        // question is marked recorded.
        new FileOutputStream(madeRecording).close();
        madeQuestion.questionRecordedSuccesfully(madeRecording);
        // A rectangle: move to (10,10), lines to (90,10) and (90,60), then close; the 80x50 shape
        // image matches its bounds, 90-10 by 60-10.
        madeQuestion.setPoints(new ArrayList<>(Arrays.asList(new Point(Point.POINT_MOVE_TO, 10, 10),
                new Point(Point.POINT_LINE_TO, 90, 10), new Point(Point.POINT_LINE_TO, 90, 60), new Point(Point.POINT_CLOSE, 0, 0))));
        madeQuestion.saveShapeImage(Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888));
        made.setName("Farm");
        made.save(RuntimeEnvironment.getApplication());
        // The repository loads the saved game asynchronously, so waitFor polls isLoaded before the
        // player is built.
        Repository.getInstance().createOrUpdateGame(made.getPath());
        Game game = Repository.getInstance().getItem(made.getPath());
        waitFor(game::isLoaded);

        // locked for editing: the player says so; editable: the creator opens it
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra(PlayGameActivity.GAME_PATH, game.getPath());
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        // editable is flipped on the loaded game itself, so one player shows both answers of the
        // edit button.
        game.metaInfo.editable = false;
        player.findViewById(R.id.editBtn).performClick();
        assertEquals(player.getString(R.string.this_app_is_locked_for_editing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // While locked, the edit button starts no activity, only the dialog.
        assertNull(shadowOf(player).getNextStartedActivity());
        game.metaInfo.editable = true;
        player.findViewById(R.id.editBtn).performClick();
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), edit.getComponent().getClassName());

        // The creator opened with the player's edit intent loads the existing game; its name field
        // fills in asynchronously, hence waitFor.
        CreatorActivity creator = creator(edit);
        GameCreatorGrid grid = creator.findViewById(R.id.movable_grid);
        waitFor(() -> "Farm".equals(grid.getEditText().getText().toString()));
        grid.getEditText().setText("Farm trip");
        ViewGroup cells = (ViewGroup) grid.getAddPhotoView().getParent().getParent();
        // Clicking the first page's image opens it; item 0 of its question list then opens the
        // recorded question.
        cells.getChildAt(0).findViewById(R.id.photo_image_view).performClick();
        idle(2000);
        ((ListView) creator.findViewById(R.id.photo_list_of_question)).performItemClick(null, 0, 0);
        idle(2000);
        // In the opened question the full record button is used; the first click starts and the
        // second, under clickWhileTimeRuns, stops.
        View record = creator.findViewById(R.id.full_record_question_button);
        record.performClick();
        idle(2000);
        clickWhileTimeRuns(record); // recorded again
        idle(1000);
        creator.findViewById(R.id.question_audio_done_text_view).performClick();
        idle(2000);
        creator.findViewById(R.id.photo_done_button).performClick();
        idle(2000);
        creator.findViewById(R.id.play_button).performClick();

        Intent replay = started(creator, PlayActivity.class);
        assertEquals("Farm trip", Repository.getInstance().getItem(replay.getStringExtra(PlayGameActivity.GAME_PATH)).getName());
        // After re-recording, the recording must be question_1.aac in the old file's folder, and
        // the old file must be gone.
        File recording = new File(new File(madeRecording).getParent(), "question_1.aac");
        assertTrue(recording.isFile());
        assertFalse(new File(madeRecording).exists());
        // The re-recorded file must be among those the new player plays.
        assertTrue(plays(replay, recording));
    }

    @Test
    public void aGameWithoutPagesOrActivitiesGetsTheCreatorsAnswers() throws Exception {
        // Without data the creator has no pages: play stays disabled and share is refused with a
        // toast.
        CreatorActivity empty = creator(new Intent());
        assertFalse(empty.findViewById(R.id.play_button).isEnabled());
        empty.findViewById(R.id.shareImageView).performClick();
        assertEquals(empty.getString(R.string.cant_share_an_empty_game), ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.home_button).performClick();
        assertTrue(empty.isFinishing()); // nothing to keep: it just closes

        // A page with no question: after closing its popover, play stays disabled.
        CreatorActivity unfinished = creator(new Intent().setData(picture()));
        waitFor(() -> popover(unfinished) != null);
        popover(unfinished).findViewById(R.id.done_text_view).performClick();
        idle(500);
        assertFalse(unfinished.findViewById(R.id.play_button).isEnabled());
        unfinished.findViewById(R.id.home_button).performClick();
        // idle(0) runs the tasks already due, so the dialog fragment is added before it is looked
        // up.
        idle(0);
        assertNotNull(unfinished.getSupportFragmentManager().findFragmentByTag("QuestionDialog")); // discard it?
        assertFalse(unfinished.isFinishing());
    }

    /**
     * setup() takes the creator through create, start and resume; its controller is registered for
     * tearDown before the activity is returned.
     */
    private CreatorActivity creator(Intent intent) {
        mCreators.add(Robolectric.buildActivity(CreatorActivity.class, intent).setup());
        return mCreators.get(mCreators.size() - 1).get();
    }

    /** Starts the player and lets it run, task by task (its sounds keep posting), until it plays the sound. */
    boolean plays(Intent play, File sound) {
        Robolectric.buildActivity(PlayActivity.class, play).setup();
        // Stepping one task at a time stops as soon as the sound appears; the 5000-task cap bounds
        // the loop, and the result is false if it never appears.
        for (int i = 0; i < 5000 && !mSounds.contains(sound.getPath()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return mSounds.contains(sound.getPath());
    }

    /** Lets the fake clock run while the main thread waits for the recorder's thread (stop() joins it). */
    static void clickWhileTimeRuns(View view) {
        // Set once the click returns, telling the clock thread to stop.
        AtomicBoolean done = new AtomicBoolean();
        Thread clock = new Thread(() -> {
            while (!done.get()) {
                // Each pass moves the fake clock on 100 ms and yields 5 ms of real time, so the
                // recorder's thread, which waits on the fake clock, can finish while the main
                // thread is blocked in performClick.
                SystemClock.sleep(100);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt ends the clock thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it is still running.
        clock.setDaemon(true);
        clock.start();
        view.performClick();
        done.set(true);
    }

    static void traceCircle(View traceView) {
        // 25 points at 15° steps on a circle of radius 100 around (300,230); i=0 is DOWN and i=24
        // is UP at angle 2π, back at the start, closing the loop; event times run 0 to 480 ms in
        // 20 ms steps.
        for (int i = 0; i <= 24; i++) {
            double angle = 2 * Math.PI * i / 24;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 24 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            traceView.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action,
                    300 + 100 * (float) Math.cos(angle), 230 + 100 * (float) Math.sin(angle), 0));
        }
    }

    /** Waits for the activity to start one of that class (the newest started one). */
    static Intent started(Activity activity, Class<?> started) throws InterruptedException {
        // Peeking leaves a different activity unconsumed; only once the class matches is it taken,
        // otherwise waitFor fails the test.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && started.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(activity).getNextStartedActivity();
    }

    static Uri picture() throws Exception {
        // The bitmap is saved as an OTHER-type file through ArtistUtils, and its file Uri is
        // returned.
        return Uri.fromFile(ArtistUtils.saveBitmapToFile(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888), ArtistUtils.SaveImageType.OTHER));
    }

    static PopoverView popover(GameCreatorActivity creator) {
        // Popovers are direct children of the creator's parent view; the first PopoverView found
        // is returned, or null when none is shown.
        ViewGroup root = creator.parentView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof PopoverView) {
                return (PopoverView) root.getChildAt(i);
            }
        }
        return null;
    }

    static void idle(long millis) {
        // Moves the main looper's fake clock forward by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 polls, each moving the fake clock 20 ms and sleeping 10 ms of real time, so
        // background threads can progress: about 20 s fake and 10 s real in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        // A final idle runs the pending tasks, then the condition is asserted, so a timeout fails
        // the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
