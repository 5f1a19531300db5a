package com.alvovan.lib.activities;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.MarketScreen;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {

    private MainActivity mMain;
    private MarketScreen mMarket;

    @Before
    public void setUp() {
        ServerJobs.freshStart();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain.findViewById(R.id.main_market).performClick();
        mMarket = Robolectric.buildActivity(MarketScreen.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
    }

    /** The market page's link, as its web view hands it on. */
    private boolean tap(String link) {
        WebViewClient client = shadowOf(mMarket.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(mMarket.webView, link);
    }

    @Test
    public void aNewGameIsDownloadedInstalledAndPlayed() {
        assertNull(Repository.getInstance().getItemByStorePK("101"));
        assertTrue(tap("it.alvovan://play/101"));
        until(() -> mMain.getString(R.string.Loading).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> Repository.getInstance().getItemByStorePK("101") != null);

        tap("it.alvovan://play/101");
        until(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent play = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        Game game = Repository.getInstance().getItemByStorePK("101");
        assertEquals(game.getPath(), play.getStringExtra("GAME_PATH"));
        assertEquals("Zoo", game.getName());
    }

    @Test
    public void aPremiumGameAsksForALoginThenForItsPurchase() {
        tap("it.alvovan://play/102");
        until(() -> mMain.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);

        ServerJobs.logIn("kid", "secret");
        tap("it.alvovan://play/102");
        until(() -> mMain.getFragmentManager().findFragmentByTag("webviewDialog") != null);
        DialogFragment offer = (DialogFragment) mMain.getFragmentManager().findFragmentByTag("webviewDialog");
        assertTrue(offer.getArguments().getString("urlAddress").startsWith("https://www.kidsplay.example/store/offer/?product_id=it.alvovan.album.farm&locale="));
        assertNull(Repository.getInstance().getItemByStorePK("102"));
    }

    @Test
    public void aSearchOpensTheMarketOnItsResultsAndOtherLinksAreLeftToThePageOrTheBrowser() {
        assertTrue(tap("http://www.games-host.example/application/market_search/zoo"));
        Intent search = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MarketScreen.class.getName(), search.getComponent().getClassName());
        assertEquals(ConnectionManager.tokenizeURL("http://www.games-host.example/games/") + "&search=zoo", search.getStringExtra(MarketActivity.URL_KEY));

        assertFalse(tap("http://www.kidsgames.example/games/2"));
        assertTrue(tap("safari://www.kidsgames.example/help"));
        assertEquals("http://www.kidsgames.example/help", shadowOf(mMarket).getNextStartedActivity().getDataString());
    }
}
