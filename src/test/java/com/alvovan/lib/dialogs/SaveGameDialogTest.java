/*
 * Checks the save game dialog from two entry points. From the player's share button, a login is
 * asked for first, and once logged in the dialog opens for the unpublished game and publishing it
 * with the public box checked gives back its description. From the main screen's save popup, a
 * private upload is refused, with no upload and no store key, until the account holds the private
 * share permission. close() clears the current account and closes the app after each test.
 */
package com.alvovan.lib.dialogs;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveGameDialogTest {

    @After
    public void close() {
        // The login manager is a singleton, so clearing the account keeps one test's login out of
        // the next.
        LoginManager.getInstance().setCurrentAccount(null);
        AppStart.close();
    }

    @Test
    public void thePlayersShareAsksForALoginThenPublishesTheGameThroughTheDialog() throws Exception {
        MainActivity main = AppStart.launch();
        Game game = ServerJobs.createGame("My birds");
        // goPlay asks for the player; openOver builds it on top of the main screen.
        main.goPlay(game.getPath());
        PlayActivity player = AppStart.openOver(main, PlayActivity.class);
        player.findViewById(R.id.shareBtn).performClick();
        until(() -> player.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);

        ServerJobs.logIn("kid", "secret"); // the player shares again once logged in: the game is not published yet
        until(() -> player.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        SaveGameDialog dialog = (SaveGameDialog) player.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
        ((CheckBox) dialog.getDialog().findViewById(R.id.public_check_box)).setChecked(true);
        // publish works through the dialog's decor view; the name it returns must be the
        // description it was given.
        assertEquals("Birds of the garden", ServerJobs.publish(dialog.getDialog().getWindow().getDecorView(), game, "Birds of the garden"));
    }

    @Test
    public void aPrivateUploadIsRefusedUntilTheAccountHasThePermission() throws Exception {
        MainActivity main = AppStart.launch();
        ServerJobs.logIn("kid", "secret");
        Game game = ServerJobs.createGame("My birds");
        until(() -> UploadCenter.getInstance().isPublishOptionsLoaded()); // the main screen loads them

        UiManager.getInstance().showSaveGamePopup(main, main.parentView(), game);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        SaveGameDialog dialog = (SaveGameDialog) main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.description_edit_text)).setText("Birds of the garden");
        // The upload reports are counted before saving, so a refusal shows as an unchanged count.
        int uploads = StubServer.reports("s3").size();

        // the public box is left unchecked: a private upload, which the account may not make yet
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        // A refused private upload shows a web view dialog on the main screen instead of
        // uploading: the count stays the same and the game gets no store key.
        until(() -> main.getFragmentManager().findFragmentByTag("webviewDialog") != null);
        assertEquals(uploads, StubServer.reports("s3").size());
        assertNull(game.metaInfo.storePk);

        // With the permission added, the same save succeeds: the "it worked" toast appears and the
        // game gets a store key.
        LoginManager.getInstance().addPermission("it.alvovan.share.private");
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        until(() -> main.getString(R.string.it_worked).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(game.metaInfo.storePk);
    }
}
