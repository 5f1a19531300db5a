package com.alvovan.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.stubserver.StubServer;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The program's start for tests (the launcher's splash on a fresh install, then the main screen it opens), the
 * players it opens, and time and touches for them. Waits are bounded by real time (Instant, which Robolectric leaves
 * alone also where the app's classes are instrumented).
 * <p>
 * The player's tests take {@code @Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)}:
 * the player's drawing thread ticks its tweens by System.currentTimeMillis(), which is Robolectric's clock only in
 * instrumented classes, and the text input page fits its font to text bounds, which legacy graphics don't measure.
 * That config makes a Robolectric sandbox of its own, with its own StubServer class: {@link #launch} starts it (a
 * server another sandbox of this JVM started is stopped first), and {@link #close} stops it.
 */
public final class AppStart {

    /**
     * Players are kept apart because close must destroy them to end their drawing threads; screens
     * are only forgotten.
     */
    private static final List<ActivityController<? extends Activity>> sPlayers = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();

    private AppStart() {
    }

    /** Text bounds a font size high (legacy graphics leave them empty). */
    @Implements(Paint.class)
    public static class TextBounds extends ShadowPaint {
        @RealObject
        private Paint mPaint;

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // Top is minus the font size, so a 40 px font gives bounds 40 high, with the width
            // from measureText.
            bounds.set(0, -Math.round(mPaint.getTextSize()), (int) mPaint.measureText(text, start, end), 0);
        }
    }

    /** Starts the stand-in server, launches the manifest's launcher and returns the main screen it opens. */
    public static MainActivity launch() throws Exception {
        try {
            StubServer.start();
        } catch (IllegalStateException e) {
            // Only a bind failure is accepted: the port is held by a server another sandbox
            // started.
            assertTrue(e.toString(), e.getCause() instanceof BindException); // another sandbox's server serves
        }
        // Every media source is 300 ms long and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        LoginManager.getInstance().setCurrentAccount(null); // a fresh install: nobody logged in (the managers outlive a test)
        return restart();
    }

    /**
     * The launcher started again, as a new process starts it: the splash builds a new Repository, and the publish options
     * and the EventBus (with the screens on it) of the old process are gone. Returns the main screen.
     */
    public static MainActivity restart() throws Exception {
        // Done before the launcher runs, so the splash builds a new Repository.
        Repository.finilize();
        // These statics are nulled by reflection so the next use builds them anew, as in a new
        // process; renaming either field makes this throw NoSuchFieldException.
        for (Field process : new Field[]{UploadCenter.class.getDeclaredField("sharedCenter"), EventBus.class.getDeclaredField("defaultInstance")}) {
            process.setAccessible(true);
            process.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest; its setup must start MainActivity, which
        // nextStarted checks.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class));
        sScreens.add(main);
        return main.setup().get();
    }

    /** Waits (at most 30 s) for the next screen started, which must be of that class, running the main looper. */
    public static Intent nextStarted(Class<? extends Activity> expected) throws InterruptedException {
        Intent next = null;
        // Each round runs the main looper's pending work, then sleeps 20 ms of real time so other
        // threads can post theirs.
        for (Instant end = Instant.now().plusSeconds(30); next == null && Instant.now().isBefore(end); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen was opened", next);
        // Compared by class name, so a screen of any other class fails the test.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Opens the next screen started, of that class, over the one beneath, which is paused and stopped as on a device
     * (and destroyed when it has finished).
     */
    public static <T extends Activity> T openOver(Activity beneath, Class<T> next) throws InterruptedException {
        Intent intent = nextStarted(next);
        // Both lists are searched, as the screen beneath may be a player.
        for (List<ActivityController<? extends Activity>> screens : List.of(sScreens, sPlayers)) {
            // A copy is walked so the finished screen can be removed from the list.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                // A finishing screen is destroyed and forgotten; any other is only paused and
                // stopped, as a covered screen is.
                if (screen.get() == beneath && beneath.isFinishing()) {
                    screens.remove(screen.pause().stop().destroy());
                } else if (screen.get() == beneath) {
                    screen.pause().stop();
                }
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(next, intent);
        (next == PlayActivity.class ? sPlayers : sScreens).add(controller);
        return controller.setup().get();
    }

    /** Opens the next player started; {@link #close} ends it (its drawing thread runs until it is destroyed). */
    public static PlayActivity nextPlayer() throws InterruptedException {
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, nextStarted(PlayActivity.class));
        sPlayers.add(player);
        return player.setup().get();
    }

    /** Destroys the players opened, as leaving them does, and stops the server if this sandbox started it. */
    public static void close() {
        for (ActivityController<? extends Activity> player : sPlayers) {
            // Destroying ends the player's drawing thread, which would otherwise keep running into
            // the next test.
            player.pause().stop().destroy();
        }
        sPlayers.clear();
        sScreens.clear();
        StubServer.stop();
    }

    /** Answers the player's question whether to download the next games (play forever) on mobile data. */
    public static void answerPlayForeverOnMobile(PlayActivity player, boolean yes) {
        DialogFragment question = (DialogFragment) player.getFragmentManager().findFragmentByTag("");
        ((AlertDialog) question.getDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Lets that much of the main looper's time pass, in steps that give the code's own threads (the player's
     * drawing and setup threads, downloads) a moment of real time each.
     */
    public static void run(long millis) throws InterruptedException {
        // Whole 50 ms steps: run(120) makes 3 of them, 150 ms of looper time and about 15 ms of
        // real sleep.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper as {@link #run} does until done (at most 30 s of real time). */
    public static void runUntil(String what, Callable<Boolean> done) throws Exception {
        // done is checked before each 100 ms run; the test fails after 30 s of real time, however
        // much looper time passed.
        for (Instant end = Instant.now().plusSeconds(30); !done.call(); run(100)) {
            assertTrue("timed out waiting for " + what, Instant.now().isBefore(end));
        }
    }

    /** A finger down and up at (x, y) of the view, through the screen's own touch dispatch. */
    public static void tap(Activity activity, View view, float x, float y) {
        drag(activity, view, x, y, x, y);
    }

    /** A finger put down at (x, y) of the view, moved to (toX, toY) and lifted there. */
    public static void drag(Activity activity, View view, float x, float y, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Every event shares this down time, so they read as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        if (x != toX || y != toY) {
            // One move halfway and one at the end, so code that tracks moves sees a path, not a
            // jump.
            touch(activity, down, MotionEvent.ACTION_MOVE, at[0] + (x + toX) / 2, at[1] + (y + toY) / 2);
            touch(activity, down, MotionEvent.ACTION_MOVE, at[0] + toX, at[1] + toY);
        }
        touch(activity, down, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY);
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Coordinates are in the window, as the activity's dispatchTouchEvent takes them; they
        // were shifted by getLocationInWindow.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Run after every event, so what it posts, such as a click, happens before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
