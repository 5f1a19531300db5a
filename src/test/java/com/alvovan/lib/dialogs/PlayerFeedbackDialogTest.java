/*
 * Checks the feedback dialog reached from the main screen's share button. Its share button starts
 * an intent wrapping the welcome game's text and link; the feedback, page and store buttons each
 * start an activity with their own address; and a dialog built with no game path toasts that
 * something went wrong. AppStart launches the main screen, and close() shuts it after each test.
 */
package com.alvovan.lib.dialogs;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerFeedbackDialogTest {

    /**
     * Builds the dialog the way the main screen's share button does, with the game path as its
     * only argument, shows it under the same tag and idles so it is on screen.
     */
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

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void theWelcomeGameIsSharedByItsLinkAndTheOtherButtonsOpenTheirPages() throws Exception {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_share).performClick(); // the feedback dialog on the welcome game
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFeedbackDialog dialog = (PlayerFeedbackDialog) main.getSupportFragmentManager().findFragmentByTag("FeedbackDialog");
        dialog.getDialog().findViewById(R.id.shareBtnFromPlayer).performClick();
        // The share intent is started asynchronously, so until polls for it.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started intent wraps the text intent in EXTRA_INTENT, which carries the shared text.
        Intent text = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\nMeet the photo games\n\nhttp://www.kidsgames.example/games/welcome2a", text.getStringExtra(Intent.EXTRA_TEXT));

        // Each remaining button starts its activity at once, read straight after its click.
        dialog.getDialog().findViewById(R.id.feedbackBtn).performClick();
        assertEquals("http://feedback.kidsgames.example", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getDialog().findViewById(R.id.facebookBtn).performClick();
        assertEquals("http://www.facebook.com/kidsgamespage", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getDialog().findViewById(R.id.downloadAlvoVan).performClick();
        assertEquals("market://details?id=it.alvovan.market", shadowOf(main).getNextStartedActivity().getDataString());

        // With a null path the share button cannot share, only toast.
        open(main, null).getDialog().findViewById(R.id.shareBtnFromPlayer).performClick();
        assertEquals(main.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
