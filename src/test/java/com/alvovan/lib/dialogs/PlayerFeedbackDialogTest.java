package com.alvovan.lib.dialogs;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerFeedbackDialogTest {

    private PlayerFeedbackDialog open(MainActivity main, String gamePath) {
        // as the main screen's share button builds it
        PlayerFeedbackDialog dialog = new PlayerFeedbackDialog();
        Bundle arguments = new Bundle();
        arguments.putString("", gamePath);
        dialog.setArguments(arguments);
        dialog.show(main.getSupportFragmentManager(), "FeedbackDialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theGameIsSharedByItsLinkAndTheOtherButtonsOpenTheirPages() throws Exception {
        ServerJobs.freshStart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Game game = ServerJobs.createGame("My farm");
        Repository.getInstance().gameIsUploaded(game, "102"); // as the upload ends: the game has its store pk

        PlayerFeedbackDialog dialog = open(main, game.getPath());
        dialog.getDialog().findViewById(R.id.shareBtnFromPlayer).performClick();
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent text = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\nFind the animals of the farm\n\nhttp://www.kidsgames.example/games/farm3c9", text.getStringExtra(Intent.EXTRA_TEXT));

        dialog.getDialog().findViewById(R.id.feedbackBtn).performClick();
        assertEquals("http://feedback.kidsgames.example", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getDialog().findViewById(R.id.facebookBtn).performClick();
        assertEquals("http://www.facebook.com/kidsgamespage", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getDialog().findViewById(R.id.downloadAlvoVan).performClick();
        assertEquals("market://details?id=it.alvovan.market", shadowOf(main).getNextStartedActivity().getDataString());

        open(main, null).getDialog().findViewById(R.id.shareBtnFromPlayer).performClick();
        assertEquals(main.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
