/*
 * Follows a push message from its broadcast to the screen it opens. The receiver starts
 * GcmIntentService, which posts a notification with the message text. Tapping it opens
 * SplashScreenActivity with the message's link; the splash starts MainActivity, which starts the
 * market screen with a search url built from the link.
 */
package com.alvovan.lib.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.MarketScreen;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.SplashScreenActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.server.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Test
    public void aPushOpensTheSplashWithItsLinkWhichTheMainScreenFollows() {
        ServerJobs.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        // msg becomes the notification text, and action is the link the notification carries.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "New zoo games!").putExtra("action", "it.alvovan://market_search/zoo");
        // An ordered broadcast with the package as its category reaches the app's receiver the way
        // a delivered push would.
        app.sendOrderedBroadcast(push.addCategory(app.getPackageName()), null); // GCM delivers it to GcmBroadcastReceiver
        // Idling runs the receiver, which only starts the service; the started intent is then
        // taken from the application's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services, so the service is built from that intent and
        // handleIntent is called directly.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("New zoo games!", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what the notification's PendingIntent would launch.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tapped.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tapped).setup().get();
        // Each screen only starts the next one, so the test builds each screen from the intent the
        // previous one started.
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(MarketScreen.class.getName(), market.getComponent().getClassName());
        // The link's last segment, zoo, becomes the search parameter appended to the tokenized
        // games url.
        assertEquals(ConnectionManager.tokenizeURL("http://www.games-host.example/games/") + "&search=zoo", market.getStringExtra(MarketActivity.URL_KEY));
    }
}
