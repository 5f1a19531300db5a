/*
 * Checks that with the interstitial's load failing offline, the adverts manager never asks for an
 * ad: the home-screen counter stays false, showRandomAdvert declines without running its callback,
 * and a back press reaches the main screen's tap-again-to-exit toast.
 */
package com.alvovan.lib.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdvertsManagerTest {

    @Test
    public void noAdIsShownAndTheScreenGoesOn() {
        // MainActivity needs the repository initialised before it is built.
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle(); // the interstitial's load fails offline

        // The manager comes from BaseActivity statically, not from this activity instance.
        AdvertsManager adverts = BaseActivity.getAdvertsManager();
        // Two decrements in a row still never report that an ad is due.
        assertFalse(adverts.decrementHomeScreenCounter());
        assertFalse(adverts.decrementHomeScreenCounter());
        AtomicBoolean waitedForAnAd = new AtomicBoolean();
        // The callback is given to showRandomAdvert; the false result, and the flag still unset
        // after idling, show it never ran.
        assertFalse(main.showRandomAdvert(() -> waitedForAnAd.set(true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waitedForAnAd.get());

        // no ad view takes the back press: the main screen asks for the second tap that exits
        main.onBackPressed();
        assertEquals(main.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast());
        // The activity is taken fully down so nothing from it lingers after the test.
        controller.pause().stop().destroy();
    }
}
