package com.alvovan.lib.views.popups;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.stubserver.StubServer;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveGamePopupTest {

    @Test
    public void aCreatedGameIsPublishedFromTheMainScreen() throws Exception {
        ServerJobs.freshStart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerJobs.logIn("kid", "secret");
        Game game = ServerJobs.createGame("My pets");

        UploadCenter.getInstance().loadPublishOptions(main); // as the main screen does when they are missing
        until(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
        // the creator hands the game on when it goes home
        EventBus.getDefault().post(new ShowSaveGamePopupEvent(game.getPath()));
        until(() -> main.findViewById(R.id.save_button) != null);

        ((EditText) main.findViewById(R.id.description_edit_text)).setText("Cats and dogs");
        main.findViewById(R.id.save_button).performClick();
        until(() -> main.getString(R.string.it_worked).equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(game.metaInfo.storePk);
        assertFalse(StubServer.reports("s3").isEmpty());
    }
}
