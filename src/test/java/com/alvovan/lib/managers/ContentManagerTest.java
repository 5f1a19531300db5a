package com.alvovan.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.GameMetaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    @Test
    public void withSevenGamesTheMainScreenAsksForARatingAndAGoodOneOpensTheStore() {
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), false);
        for (int pk = 901; Repository.getInstance().getItems().size() < 7; pk++) {
            Repository.getInstance().addDownload(new GameMetaInfo(String.valueOf(pk)));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        DialogFragment rateUs = (DialogFragment) main.getFragmentManager().findFragmentByTag("RateUsDialog");
        assertTrue(rateUs.getDialog().isShowing());
        ((RatingBar) rateUs.getDialog().findViewById(R.id.rateUsRatingBar)).setRating(5);
        ((AlertDialog) rateUs.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment onPlay = (DialogFragment) main.getFragmentManager().findFragmentByTag("RateUsOnPlayDialog");
        ((AlertDialog) onPlay.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=it.alvovan.market", store.getDataString());
    }
}
