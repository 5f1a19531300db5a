package com.alvovan.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One link opens one screen: it is followed once, by the main screen the user sees, however often it was opened. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Activity mTop;

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void afterTheMainScreenWasOpenedThreeTimesAPushLinkOpensOneMarketAndAViewLinkOnePlayer() throws Exception {
        // The launch is the first opening of the main screen and the loop's two rounds add the
        // other two, so a link followed once per opening would list its screen more than once.
        mTop = AppStart.launch();
        for (int i = 0; i < 2; i++) { // back from the market opens the main screen again
            mTop.findViewById(R.id.main_market).performClick();
            mTop = AppStart.openOver(mTop, MarketScreen.class);
            mTop.onBackPressed();
            mTop = AppStart.openOver(mTop, MainActivity.class);
        }
        // the splash opens a main screen with the link; then, with the main screen's task running, it leaves the link
        // to BaseActivity (the main screen beneath is stopped, off the EventBus)
        for (boolean mainScreenRunning : new boolean[]{false, true}) {
            if (mainScreenRunning) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.baseActivity = new ComponentName(mApp, MainActivity.class);
                // ActivityManager now reports a task whose base activity is MainActivity, which is
                // the case where the splash leaves the link to BaseActivity.
                shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
            }
            // a push's notification opens the splash with its link; a VIEW link comes to the splash as the manifest says
            assertEquals(List.of(MarketScreen.class.getName()), follow(new Intent(mApp, SplashScreenActivity.class)
                    .setData(Uri.parse("it.alvovan://market_search/zoo"))));
            assertEquals(List.of(PlayActivity.class.getName()), follow(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("it.alvovan://play/11009"), mApp, SplashScreenActivity.class)));
        }
    }

    /** The screens (but the splash and the main screens it goes through) that the link opens within 4 s. */
    private List<String> follow(Intent link) throws Exception {
        // An application context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
        mApp.startActivity(link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mTop = AppStart.openOver(mTop, SplashScreenActivity.class);
        List<String> opened = new ArrayList<>();
        // 40 rounds of 100 ms give 4 s of looper time, past the 2 s delay.
        for (int i = 0; i < 40; i++) { // DeepLinksManager plays an outside link 2 s after it opened the main screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time lets threads off the main looper make progress between rounds.
            Thread.sleep(5);
            Intent next = shadowOf(mApp).peekNextStartedActivity();
            // Main screens are opened over the top rather than counted, so the list holds only
            // what the link itself opened; peek leaves the intent queued for openOver.
            if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                mTop = AppStart.openOver(mTop, MainActivity.class);
            } else if (next != null) {
                opened.add(shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
            }
        }
        return opened;
    }
}
