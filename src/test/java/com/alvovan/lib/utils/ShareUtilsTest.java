/*
 * Drives the creator's share button through Robolectric, once for a game never uploaded and once
 * for one the repository marks uploaded. Each test starts after ServerJobs.freshStart with a new
 * game, opens it in CreatorActivity through openInCreator and waits for the loading dialog to
 * close before touching any view. For the unpublished game, the first tap brings a LoginDialog;
 * after logging in and loading the publish options, the same tap brings a SaveGameDialog. For the
 * published game, share opens the ShareGameDialog, whose buttons start a text-sharing chooser, an
 * SMS invite activity and an update SaveGameDialog.
 */
package com.alvovan.lib.utils;

import static com.alvovan.lib.ServerJobs.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.alvovan.lib.CreatorActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.dialogs.ShareGameDialog;
import com.alvovan.lib.invitebysms.ContactsListActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    /**
     * The game made for each test; the creator is told to edit it by its path.
     */
    private Game mGame;

    @Before
    public void setUp() throws Exception {
        ServerJobs.freshStart();
        mGame = ServerJobs.createGame("My fish");
    }

    private CreatorActivity openInCreator() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class);
        intent.putExtra(GameCreatorActivity.GAME_TO_EDIT, mGame.getPath());
        // setup() takes the activity through create, start and resume, so the loading dialog is
        // already up when it returns.
        CreatorActivity creator = Robolectric.buildActivity(CreatorActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog(); // shown while the creator loads the game
        // Views are used only after this dialog closes.
        until(() -> !loading.isShowing());
        return creator;
    }

    @Test
    public void anUnpublishedGameAsksForALoginThenToBePublished() {
        CreatorActivity creator = openInCreator();
        creator.findViewById(R.id.shareImageView).performClick();
        // The login dialog is looked up through the support fragment manager under the tag
        // LoginManager.
        until(() -> creator.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);

        ServerJobs.logIn("kid", "secret");
        // The second tap is made only after the publish options are loaded, so it is tested with a
        // logged-in user and the options in place.
        UploadCenter.getInstance().loadPublishOptions(creator);
        until(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
        creator.findViewById(R.id.shareImageView).performClick();
        until(() -> creator.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") instanceof SaveGameDialog);
    }

    @Test
    public void aPublishedGameIsSharedByItsLinkSentBySmsOrUpdated() {
        Repository.getInstance().gameIsUploaded(mGame, "101"); // as the upload ends: the game has its store pk
        ServerJobs.logIn("kid", "secret");
        // The options are loaded with the application context, since the creator is not open yet.
        UploadCenter.getInstance().loadPublishOptions(RuntimeEnvironment.getApplication());
        until(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
        // Set up before the creator opens; the invite button is later expected to be VISIBLE.
        ServerJobs.aPhoneThatSendsSms();
        CreatorActivity creator = openInCreator();

        share(creator).findViewById(R.id.shareBtn).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the text intent; its
        // EXTRA_TEXT is checked next.
        until(() -> shadowOf(creator).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(creator).getNextStartedActivity();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a newline, the game's line, a blank line and then its link.
        assertEquals("\nFind the animals of the zoo\n\nhttp://www.kidsgames.example/games/zoo7a1", text.getStringExtra(Intent.EXTRA_TEXT));

        // Each button is reached through a new share() call, which taps the share button and waits
        // for the dialog again.
        View inviteBySms = share(creator).findViewById(R.id.inviteBySmsBtn);
        assertEquals(View.VISIBLE, inviteBySms.getVisibility());
        inviteBySms.performClick();
        Intent invite = shadowOf(creator).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), invite.getComponent().getClassName());
        // The SMS message ends in a space and the same link as the shared text.
        assertTrue(invite.getStringExtra("smsMessage").endsWith(" http://www.kidsgames.example/games/zoo7a1"));

        share(creator).findViewById(R.id.updateBtn).performClick();
        until(() -> creator.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
        SaveGameDialog update = (SaveGameDialog) creator.getSupportFragmentManager().findFragmentByTag("SaveGameDialog");
        // The update button opens the save dialog with its save button labelled with the
        // update_game string.
        assertEquals(creator.getString(R.string.update_game), ((Button) update.getDialog().findViewById(R.id.save_button)).getText().toString());
    }

    /**
     * Taps share, waits until the fragment tagged Share is a ShareGameDialog that has built its
     * Dialog, and returns that Dialog. It is found through the platform fragment manager, unlike
     * the login and save dialogs, which are found through the support one.
     */
    private Dialog share(CreatorActivity creator) {
        creator.findViewById(R.id.shareImageView).performClick();
        until(() -> creator.getFragmentManager().findFragmentByTag("Share") instanceof ShareGameDialog
                && ((ShareGameDialog) creator.getFragmentManager().findFragmentByTag("Share")).getDialog() != null);
        return ((ShareGameDialog) creator.getFragmentManager().findFragmentByTag("Share")).getDialog();
    }
}
