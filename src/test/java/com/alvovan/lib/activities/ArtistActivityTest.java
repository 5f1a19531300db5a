/*
 * Robolectric walk through the artist screen, from the main screen's Artist button to the creator.
 * It adds five items to the page: a free pack's sticker, a text, a gallery picture, a camera photo
 * and a web image found by search. Then it shares the page and confirms it. Results of activities
 * started for a result are replayed by hand through ShadowActivity.receiveResult. The ArtistScreen
 * controller is kept so its lifecycle can be paused and stopped under the camera and restarted
 * afterwards. idle runs pending main-looper work. waitFor repeats idle with short sleeps so that
 * work on other threads can post back before a condition is asserted.
 */
package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alvovan.lib.ArtistScreen;
import com.alvovan.lib.CreatorActivity;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.StickerLayout;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.repository.Repository;
import com.alvovan.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ArtistActivityTest {

    @Test
    public void artistComposesAPageFromTheMainScreenAndHandsItToTheCreator() throws Exception {
        // Each media source gets a 100 ms duration and no preparation delay, so ShadowMediaPlayer
        // has media info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the shutter sound
        StubServer.start();
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        // setup runs create, start and resume at once, so the server and repository must be ready
        // first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_artist).performClick();
        // Built from the intent the main screen started, so ArtistScreen receives the same extras
        // as a real launch.
        ActivityController<ArtistScreen> artistScreen = Robolectric.buildActivity(ArtistScreen.class, shadowOf(main).getNextStartedActivity()).setup();
        ArtistScreen artist = artistScreen.get();
        ShadowActivity shadowArtist = shadowOf(artist);
        StickerLayout page = artist.findViewById(R.id.stickerView);

        // the server's packs: the premium one is locked, a sticker of the free one goes onto the page
        ListView packs = artist.findViewById(R.id.stickerPackList);
        // A count of 2 means the server's pack list has loaded; position 1 is then tapped.
        waitFor(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 2);
        packs.performItemClick(null, 1, 1);
        idle();
        assertEquals(View.VISIBLE, artist.findViewById(R.id.patch_view).getVisibility());
        assertEquals(View.VISIBLE, artist.findViewById(R.id.buy_button).getVisibility());
        // A grid with no item listener means the locked pack's stickers cannot be tapped.
        assertNull(((GridView) artist.findViewById(R.id.stickerPackGridView)).getOnItemClickListener());
        // Back leaves the pack's grid; the list is looked up again before tapping position 0.
        artist.onBackPressed();
        idle();
        ((ListView) artist.findViewById(R.id.stickerPackList)).performItemClick(null, 0, 0);
        idle();
        assertEquals(View.GONE, artist.findViewById(R.id.patch_view).getVisibility());
        ((GridView) artist.findViewById(R.id.stickerPackGridView)).performItemClick(null, 0, 0);
        // Adding the sticker completes asynchronously, hence the wait for the page's first child.
        waitFor(() -> page.getChildCount() == 1);

        // The text tool adds the second child that the final count of five relies on.
        artist.findViewById(R.id.artist_text).performClick();

        // a gallery picture as MediaStore hands it back
        artist.findViewById(R.id.artist_gallery).performClick();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        // The insert yields a content URI with a DATA path; the picture is written at that path so
        // the artist can decode what it picked.
        Uri picked = artist.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = artist.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            writePicture(new File(row.getString(0)));
        }
        // Answers the gallery request with RESULT_OK and the URI as data.
        shadowArtist.receiveResult(shadowArtist.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

        // a camera photo, written where the artist asked
        artist.findViewById(R.id.artist_camera).performClick();
        Intent camera = shadowArtist.getNextStartedActivityForResult().intent;
        // Saving state and stopping before the photo is written, then restarting, checks that the
        // result is handled after the screen comes back.
        artistScreen.pause().saveInstanceState(new Bundle()).stop(); // under the camera, as on a device
        writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        artistScreen.restart();
        // Null data: the artist must read the photo from the EXTRA_OUTPUT path it chose.
        shadowArtist.receiveResult(camera, Activity.RESULT_OK, null);
        artistScreen.resume();
        artist.findViewById(R.id.artist_stickers).performClick(); // the sticker packs again, each still opens
        // The wait shows the pack list view returns after the camera round trip.
        waitFor(() -> artist.findViewById(R.id.stickerPackList) != null);
        ((ListView) artist.findViewById(R.id.stickerPackList)).performItemClick(null, 0, 0);
        idle();
        assertNotNull(artist.findViewById(R.id.stickerPackGridView));

        // a web image: searched on the server, chosen, handed back
        artist.findViewById(R.id.artist_search).performClick();
        Intent web = shadowArtist.getNextStartedActivityForResult().intent;
        ImageFromWebActivity search = Robolectric.buildActivity(ImageFromWebActivity.class, web).setup().get();
        EditText query = search.findViewById(R.id.search_edit_text);
        query.setText("cat");
        // IME_ACTION_DONE runs the search, as the keyboard's done key would.
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GridView results = search.findViewById(R.id.gridview);
        waitFor(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        // Picking a result finishes the search; its result code and intent are then copied back to
        // the artist by hand.
        waitFor(search::isFinishing);
        shadowArtist.receiveResult(web, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(5, page.getChildCount()); // sticker, text, gallery, camera and web pictures

        artist.findViewById(R.id.artist_share_picture).performClick();
        // Idling one simulated second runs delayed posts; the started activity carries the send
        // intent in EXTRA_INTENT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent share = shadowArtist.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must point to a real file.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        artist.findViewById(R.id.artist_done).performClick();
        idle();
        // Done opens a QuestionDialog under this tag; its positive button confirms.
        QuestionDialog ready = (QuestionDialog) artist.getSupportFragmentManager().findFragmentByTag("QuestionDialog");
        ready.getDialog().findViewById(R.id.positiveBtn).performClick();
        waitFor(artist::isFinishing);
        Intent creator = shadowArtist.getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        // The creator receives the composed page as a URI in the intent data, and that file must
        // exist.
        assertTrue(new File(creator.getData().getPath()).isFile());
    }

    /**
     * A 40x30 ARGB_8888 bitmap written as PNG (lossless, so 100 only fills the quality argument)
     * is a small image that decodes; parent directories are created first because the target
     * folders may not exist yet.
     */
    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 rounds of idling and sleeping 10 ms, about 10 seconds, let background threads
     * post back; a last idle runs whatever the final round posted, then the assert fails if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }
}
