/*
 * Checks that the premium game's link, its remove-ads link and the purchase methods for a game, a
 * sticker pack and a private upload subscription grant nothing while the store reports the item
 * unpaid. It also checks that no purchase report reaches the server in that case. A store-owned
 * purchase whose token the server never issued is refused with a toast. One whose token the server
 * registered as paid unlocks the game. UnpaidStore, LoginManager and StubServer hold static state,
 * so forgetPurchases resets them after every test.
 */
package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.ConnectionManager;
import com.android.vending.billing.IInAppBillingService.UnpaidStore;
import com.android.vending.utils.Purchase;
import com.android.volley.VolleyError;
import com.alvovan.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BaseMonetizationActivityTest {

    private static final String FARM = "it.alvovan.album.farm"; // the premium game of the stand-in server (store pk 102)
    private static final String BACKGROUNDS = "it.alvovan.stickers.backgrounds"; // its premium sticker pack

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each time (about 10
     * seconds), then fails if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void forgetPurchases() {
        // Clearing the owned purchase, the account and the server keeps them from leaking into the
        // next test.
        UnpaidStore.setOwnedPurchaseForTest(null);
        LoginManager.getInstance().setCurrentAccount(null);
        StubServer.stop();
    }

    @Test
    public void everyPurchaseEndsUnpaidUntilTheServerValidatesAnOwnedOne() throws Exception {
        StubServer.start();
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        LoginManager login = LoginManager.getInstance();
        login.setCurrentAccount(null);
        // Every callback is empty and the test does not wait for the login here.
        login.login("kid", "secret", new LoginListener() {
            public void alreadyLoggedIn() {}
            public void alreadyLoggedOut() {}
            public void onRequestSucceed(Object result) {}
            public void onRequestFailed(String reason) {}
            public void onRequestGetsVolleyError(VolleyError volleyError) {}
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Counted before any purchase, so later checks see only the reports this test causes.
        int reported = StubServer.reports("purchase").size();

        // the premium game's play link: not paid for, so the store's offer opens
        DeepLinksManager.getInstance().handleLink(main, "it.alvovan://play/102", DeepLinkType.INTERNAL);
        waitFor(main::isPurchaseOfferPopupVisible);
        // The dialog's root view holds the offer WebView as its first child.
        WebView offer = (WebView) ((ViewGroup) main.getFragmentManager().findFragmentByTag("webviewDialog").getView()).getChildAt(0);
        assertTrue(shadowOf(offer).getLastLoadedUrl().startsWith(ConnectionManager.getPremiumGameSubscriptionInviteUrl(FARM)));

        // the offer's remove-ads link, and every other purchase path, reach a store that answers unpaid
        shadowOf(offer).getWebViewClient().shouldOverrideUrlLoading(offer, "it.alvovan://in_app_purchase/remove_ads");
        AtomicInteger bought = new AtomicInteger();
        InAppPurchaseManager.getInstance().purchasePremiumGame(main, FARM, new InAppPurchaseListener() {
            public void onSuccefullyRemovedAvd() { bought.incrementAndGet(); }
            public void onSuccefullyPurchasedPremiumGame() { bought.incrementAndGet(); }
        });
        main.purchaseGame(FARM, new GameMetaInfo("102"));
        main.purchaseSticker(BACKGROUNDS);
        main.purchasePrivateUploadSubscription(Permission.PRIVATE_UPLOADS_PERMISSION);
        // Nothing is expected to happen, so there is no condition to wait for; a fixed sleep and
        // an idle give async work time before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bought.get());
        assertFalse(InAppPurchaseManager.getInstance().isProUser());
        assertFalse(login.isUserHasPermissionsForPremiumGame(FARM));
        assertFalse(login.isUserHasPermissionsForPremiumSticker(BACKGROUNDS));
        assertFalse(login.isUserHasPermissionsForPrivateUpload());
        // An unchanged count shows an unpaid purchase is never reported.
        assertEquals(reported, StubServer.reports("purchase").size());

        // owned on the store, but with a token its server never issued: refused, still locked
        UnpaidStore.setOwnedPurchaseForTest(purchase("forged-token"));
        main.purchaseGame(FARM, new GameMetaInfo("102"));
        // The refusal shows as the purchase_failed toast; the game stays locked.
        waitFor(() -> main.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isUserHasPermissionsForPremiumGame(FARM));

        // owned with a token the server knows as paid: validated, and the game is unlocked
        StubServer.registerPaidPurchaseTokenForTest("paid-token");
        UnpaidStore.setOwnedPurchaseForTest(purchase("paid-token"));
        main.purchaseGame(FARM, new GameMetaInfo("102"));
        waitFor(() -> login.isUserHasPermissionsForPremiumGame(FARM));
        // Index reported + 1, not reported: the forged attempt is also reported first, so with
        // reported = 3 the forged token sits at index 3 and the paid one at index 4.
        assertEquals("paid-token", StubServer.reports("purchase").get(reported + 1).params.get("token"));
    }

    /**
     * Builds a "subs" Purchase whose JSON names the farm product, the given token and the
     * PREMIUM_GAME payload.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("subs", "{\"productId\":\"" + FARM + "\",\"purchaseToken\":\"" + token
                + "\",\"developerPayload\":\"PREMIUM_GAME\"}", "");
    }
}
