package com.alvovan.lib.dialogs;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveGameDialogTest {

    @Test
    public void aPrivateUploadIsRefusedUntilTheAccountHasThePermission() throws Exception {
        ServerJobs.freshStart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerJobs.logIn("kid", "secret");
        Game game = ServerJobs.createGame("My birds");
        UploadCenter.getInstance().loadPublishOptions(main);
        until(() -> UploadCenter.getInstance().isPublishOptionsLoaded());

        UiManager.getInstance().showSaveGamePopup(main, main.parentView(), game);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        SaveGameDialog dialog = (SaveGameDialog) main.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.description_edit_text)).setText("Birds of the garden");
        int uploads = StubServer.reports("s3").size();

        // the public box is left unchecked: a private upload, which the account may not make yet
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        until(() -> main.getFragmentManager().findFragmentByTag("webviewDialog") != null);
        assertEquals(uploads, StubServer.reports("s3").size());
        assertNull(game.metaInfo.storePk);

        LoginManager.getInstance().addPermission("it.alvovan.share.private");
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        until(() -> main.getString(R.string.it_worked).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(game.metaInfo.storePk);
    }
}
