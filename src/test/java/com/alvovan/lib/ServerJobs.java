package com.alvovan.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests of the server jobs share: waiting for the app's threads, a logged-in user, a created game. */
public final class ServerJobs {

    /**
     * Only static helpers; never instantiated.
     */
    private ServerJobs() {
    }

    /** The stand-in server running and the app as just installed: an empty repository, nobody logged in (the managers
     * outlive a test: they are the app's singletons). */
    public static void freshStart() {
        StubServer.start();
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        // The account lives in a singleton, so a login from an earlier test would otherwise carry
        // over.
        LoginManager.getInstance().setCurrentAccount(null);
    }

    /** Runs the main looper until the app's own threads have brought the condition about (or 20 s pass). */
    public static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time: the work runs on the app's own
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs only the main-looper tasks already due; the condition is checked after
            // each pass, so one already true returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // This fails only once the condition has stayed false past the 20 s deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need not declare InterruptedException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device is a phone with an SMS app (the share dialogs offer SMS only then). */
    public static void aPhoneThatSendsSms() {
        // Both are needed: the telephony feature and an activity that resolves SENDTO on an smsto:
        // uri.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.android.mms";
        sms.activityInfo.name = "Sms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
    }

    /** Logs in through LoginManager, as the login dialog does. */
    public static void logIn(String user, String password) {
        // The callbacks are left empty: success is seen by polling isLoggedIn, and a refused login
        // ends in the 20 s timeout.
        LoginManager.getInstance().login(user, password, new LoginListener() {
            public void onRequestSucceed(Object object) {
            }

            public void onRequestFailed(String message) {
            }

            public void onRequestGetsVolleyError(VolleyError error) {
            }

            public void alreadyLoggedIn() {
            }

            public void alreadyLoggedOut() {
            }
        });
        until(() -> LoginManager.getInstance().isLoggedIn());
    }

    /** A store game downloaded and installed as a play link for it (the market's) asks. */
    public static Game download(String storePk) {
        new GameMetaInfo(storePk).initiateDownloadWithPremiumStatusChecking();
        // The item can be in the repository before it is loaded, so both are required.
        until(() -> Repository.getInstance().getItemByStorePK(storePk) != null && Repository.getInstance().getItemByStorePK(storePk).isLoaded());
        return Repository.getInstance().getItemByStorePK(storePk);
    }

    /** A game made as the creator makes one: a photo with a reading page, a name, saved and added to the repository. */
    public static Game createGame(String name) throws Exception {
        MutableGame game = MutableGame.createNewGame();
        MutablePhoto page = game.getAlbum().addPhotoFromBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        page.addReadingActivity();
        MutableActivityType reading = page.getActivities().get(0);
        // An empty file is written so that a recording exists at the path the page expects.
        Files.write(Paths.get(reading.getFutureQuestionRecordingPath()), new byte[0]); // the page's recorded reading
        reading.questionRecordedSuccesfully(reading.getFutureQuestionRecordingPath());
        game.setName(name);
        game.getAlbum().setMusicFile("MediaResources/Music/Silence.m4a"); // the creator's default, "No Music"
        // Saved before the repository is told, because createOrUpdateGame works from the saved
        // path.
        game.save(RuntimeEnvironment.getApplication());
        Repository.getInstance().createOrUpdateGame(game.getPath());
        Game created = Repository.getInstance().getItem(game.getPath());
        // The game and its album load separately; both must be loaded before the caller uses the
        // game.
        until(() -> created.isLoaded() && created.getAlbum().isLoaded());
        return created;
    }

    /**
     * Saves the game from the publish form (the main screen's popup, SaveGameDialog) with that title: refused without a
     * description, uploaded with one. Returns the name the server gives the store pk the game got.
     */
    public static String publish(View form, Game game, String title) throws Exception {
        ((EditText) form.findViewById(R.id.albumName)).setText(title);
        // The first save, still without a description, must be refused with that toast.
        form.findViewById(R.id.save_button).performClick();
        assertEquals(form.getContext().getString(R.string.please_provide_a_short_description_for_your_game), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.description_edit_text)).setText("Our own animals");
        form.findViewById(R.id.save_button).performClick();
        // Success is known only by the toast; the upload runs off the main looper.
        until(() -> form.getContext().getString(R.string.it_worked).equals(ShadowToast.getTextOfLatestToast()));
        // The store pk is known only after the upload, so the server is asked for the album by it.
        try (InputStream in = new URL("https://www.kidsplay.example/community/api/album/?album_store_id=" + game.metaInfo.storePk).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data")
                    .getJSONObject("album").getJSONObject("fields").getString("name");
        }
    }
}
