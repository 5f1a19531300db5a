/*
 * Tests the market screen opened over the launched main screen. Links are replayed through the
 * market web view's WebViewClient, where true means the app handled the link and false leaves it
 * to the page. The cases are a free game that is downloaded on the first tap and played on the
 * second, and a premium game that asks a logged-out user to log in and then shows its offer. In
 * that offer the subscribe link starts a purchase the store leaves unpaid, whether the game is
 * reached from the market or by a deep link on the main screen. Search and outside links are also
 * covered. ServerJobs.until polls for asynchronous results, and the account is cleared after each
 * test.
 */
package com.alvovan.lib.activities;

import static com.alvovan.lib.ServerJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.MainActivity;
import com.alvovan.lib.MarketScreen;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.ServerJobs;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The market, opened from the main screen's "More games", which is paused and stopped beneath it as on a device. */
@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {

    private static final String FARM = "it.alvovan://play/102"; // the premium game of the stand-in server

    private MainActivity mMain;
    private MarketScreen mMarket;

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.launch();
    }

    private void openMarket() throws Exception {
        mMain.findViewById(R.id.main_market).performClick();
        // openOver builds the market from what the click started; tap reads mMarket, so a test
        // must open the market before tapping.
        mMarket = AppStart.openOver(mMain, MarketScreen.class);
    }

    @After
    public void logOut() {
        // LoginManager is a singleton, so a login would otherwise carry into the next test.
        LoginManager.getInstance().setCurrentAccount(null);
    }

    /** The market page's link, as its web view hands it on. */
    private boolean tap(String link) {
        WebViewClient client = shadowOf(mMarket.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(mMarket.webView, link);
    }

    @Test
    public void aNewGameIsDownloadedInstalledAndPlayed() throws Exception {
        openMarket();
        assertNull(Repository.getInstance().getItemByStorePK("101"));
        // On a game that is not installed, the first tap starts its download and shows the Loading
        // toast.
        assertTrue(tap("it.alvovan://play/101"));
        until(() -> mMain.getString(R.string.Loading).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> Repository.getInstance().getItemByStorePK("101") != null);

        // Now installed, the same link plays the game instead.
        tap("it.alvovan://play/101");
        until(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent play = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        Game game = Repository.getInstance().getItemByStorePK("101");
        // The literal key must match the extra the player reads.
        assertEquals(game.getPath(), play.getStringExtra("GAME_PATH"));
        assertEquals("Zoo", game.getName());
    }

    @Test
    public void aPremiumGameAsksForALoginThenShowsItsOfferWhoseSubscribeLinkStartsItsPurchase() throws Exception {
        openMarket();
        premiumGameIsOfferedAndItsPurchaseStarted(mMarket, () -> tap(FARM));
    }

    @Test
    public void aPremiumGameLinkFollowedOnTheMainScreenDoesTheSame() throws Exception {
        premiumGameIsOfferedAndItsPurchaseStarted(mMain, () -> DeepLinksManager.getInstance().handleLink(mMain, FARM, DeepLinkType.INTERNAL));
    }

    /** Logged out: the login dialog; logged in: the offer, whose subscribe link reaches the store, which answers unpaid. */
    private static void premiumGameIsOfferedAndItsPurchaseStarted(BaseMonetizationActivity screen, Runnable farm) throws Exception {
        // Logged out, the link shows the login dialog instead of the offer.
        farm.run();
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("LoginManager") instanceof LoginDialog);

        ServerJobs.logIn("kid", "secret");
        // The same link again after login now reaches the offer dialog.
        farm.run();
        until(() -> screen.getFragmentManager().findFragmentByTag("webviewDialog") != null);
        DialogFragment offer = (DialogFragment) screen.getFragmentManager().findFragmentByTag("webviewDialog");
        // The offer URL names the product and is followed by a locale parameter.
        assertTrue(offer.getArguments().getString("urlAddress").startsWith("https://www.kidsplay.example/store/offer/?product_id=it.alvovan.album.farm&locale="));

        WebView page = (WebView) ((ViewGroup) offer.getView()).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "it.alvovan://in_app_purchase/subscription/it.alvovan.album.farm");
        // SUBSCRIBE shows the purchase started; the store answers unpaid, so no permission is
        // granted and no game is installed.
        until(() -> screen.mLastPurchasedType == BaseMonetizationActivity.PurchaseType.SUBSCRIBE);
        assertFalse(LoginManager.getInstance().isUserHasPermissionsForPremiumGame("it.alvovan.album.farm"));
        assertNull(Repository.getInstance().getItemByStorePK("102"));
    }

    @Test
    public void aSearchOpensTheMarketOnItsResultsAndOtherLinksAreLeftToThePageOrTheBrowser() throws Exception {
        openMarket();
        assertTrue(tap("http://www.games-host.example/application/market_search/zoo"));
        Intent search = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MarketScreen.class.getName(), search.getComponent().getClassName());
        // A market search link opens a new MarketScreen on the tokenized games URL with the term
        // appended as the search parameter.
        assertEquals(ConnectionManager.tokenizeURL("http://www.games-host.example/games/") + "&search=zoo", search.getStringExtra(MarketActivity.URL_KEY));

        // false: an ordinary page link is left for the web view to load.
        assertFalse(tap("http://www.kidsgames.example/games/2"));
        assertTrue(tap("safari://www.kidsgames.example/help"));
        // The safari scheme comes out as http in the data of the activity started from the market.
        assertEquals("http://www.kidsgames.example/help", shadowOf(mMarket).getNextStartedActivity().getDataString());
    }
}
