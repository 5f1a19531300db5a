/*
 * Starts MainActivity with its news loaded from the server. Checks that the urgent item opens a
 * NewsPopup, which is shown once its page finishes loading, and that a second start does not show
 * it again.
 */
package com.alvovan.lib.repository;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.views.popups.NewsPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NewsCenterTest {

    /** The main screen of a just started app, once its news are loaded from the server. */
    private static MainActivity startAndLoadNews() {
        NewsCenter.initWithContext(RuntimeEnvironment.getApplication());
        AtomicBoolean loaded = new AtomicBoolean();
        // The observer only raises a flag; the news load off the main thread, so until waits for
        // that flag.
        NewsCenter.staticAddObserver((observable, news) -> loaded.set(true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(loaded::get);
        // One more second of looper time lets the main screen act on the loaded news and add the
        // popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Returns the first NewsPopup among the main screen's direct children, or null when there is
     * none.
     */
    private static NewsPopup newsPopup(MainActivity main) {
        ViewGroup parent = main.parentView();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof NewsPopup)
                return (NewsPopup) parent.getChildAt(i);
        return null;
    }

    @Test
    public void theUrgentNewsIsShownOnceWhenItsPageHasLoaded() {
        ServerJobs.freshStart();
        NewsPopup popup = newsPopup(startAndLoadNews());
        WebView page = popup.findViewById(R.id.news_web_view);
        // The popup loads the item's url with the app's usual parameters added, so the expected
        // url is built the same way.
        String url = ConnectionManager.addNecesaryParamsToURL("https://www.kidsplay.example/store/news/2/");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand to
        // let the popup show.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(popup.isPopupShown());

        // With the news already shown once, a second start adds no popup.
        assertNull(newsPopup(startAndLoadNews())); // the app started again
    }
}
