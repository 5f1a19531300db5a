/*
 * Checks DeepLink parsing and DeepLinksManager's handling of links. Play links in the custom
 * scheme and in web form both give the PLAY action and the game id, and a link keeps its data
 * through a parcel round trip. The manager sends a market-search link to its registered listener
 * and a purchase link as a DoInAppPurchaseEvent on the default EventBus. A link in the play schema
 * starts an activity that views a store-search uri.
 */
package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkSubActionType;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.enums.DeepLinkTypeEnum;
import com.alvovan.lib.listeners.DeepLinkListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.purchase.events.DoInAppPurchaseEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Collects, in arrival order, the search urls from the listener and the SKUs from purchase
     * events.
     */
    private final List<Object> mReceived = new ArrayList<Object>();

    /**
     * Once the test object is registered, EventBus delivers events to public onEvent methods by
     * their parameter type.
     */
    public void onEvent(DoInAppPurchaseEvent event) {
        mReceived.add(event.getGameSKU());
    }

    @Test
    public void playLinksInBothFormsNameTheGameToPlay() {
        // The custom-scheme link and the web link for the same game must parse alike.
        for (String link : new String[] {"it.alvovan://play/101", "http://www.games-host.example/application/play/101/"}) {
            DeepLink deepLink = DeepLink.parse(Uri.parse(link));
            assertEquals(link, DeepLinkTypeEnum.PLAY, deepLink.getAction());
            assertEquals(link, "101", deepLink.getId());
        }
        // A link with an unknown action parses as NON_DEEPLINK.
        assertEquals(DeepLinkTypeEnum.NON_DEEPLINK, DeepLink.parse(Uri.parse("it.alvovan://no_such_action/1")).getAction());

        // ArtistActivity gets its link through an intent: the parcelled link keeps its action and search key
        Parcel parcel = Parcel.obtain();
        DeepLink.parse(Uri.parse("it.alvovan://web_search/tiger")).writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before it is read back.
        parcel.setDataPosition(0);
        DeepLink unparcelled = DeepLink.CREATOR.createFromParcel(parcel);
        assertEquals(DeepLinkTypeEnum.WEB_SEARCH, unparcelled.getAction());
        assertEquals("tiger", unparcelled.getUri().getLastPathSegment());
    }

    @Test
    public void managerOpensTheStorePageTheMarketSearchAndThePurchaseThatTheLinkNames() {
        // A started FragmentActivity gives the manager a context, and its shadow records the
        // activities the manager starts.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeepLinksManager manager = DeepLinksManager.init(activity);
        manager.registerDeepLinkListener(new DeepLinkListener() {
            public void onMarketSearch(String url) {
                mReceived.add(url);
            }

            public void onGameInDownloadProgress() {
            }

            public void onPlayGameClicked(String path) {
            }
        });
        // Registering lets the purchase link's event reach onEvent during the handleLink calls.
        EventBus.getDefault().register(this);
        try {
            assertTrue(manager.handleLink(activity, "http://www.games-host.example/application/market_search/cats", DeepLinkType.INTERNAL));
            assertTrue(manager.handleLink(activity, "it.alvovan://in_app_purchase/purchase/it.alvovan.game.farm", DeepLinkType.INTERNAL));
        } finally {
            // Unregistered in finally, since the default bus outlives the test.
            EventBus.getDefault().unregister(this);
        }
        // There is one item per link, the search url first and the SKU second, in the order the
        // links were handled.
        assertEquals(2, mReceived.size());
        // Only the end of the url is checked: the search key is appended to a base url the manager
        // builds.
        assertTrue(mReceived.get(0).toString(), mReceived.get(0).toString().endsWith("&search=cats"));
        assertEquals("it.alvovan.game.farm", mReceived.get(1));

        // A link starting with Params' play schema starts an activity that views the store-search
        // prefix followed by the rest of the link.
        assertTrue(manager.handleLink(activity, Params.DEEP_LINK_PLAY_SCHEMA + "it.alvovan.market", DeepLinkType.INTERNAL));
        assertEquals(Uri.parse(Params.GOOGLE_PLAY_SEARCH_PREFIX + "it.alvovan.market"),
                shadowOf(activity).getNextStartedActivity().getData());

        // The sub-action sits in the path after in_app_purchase, and the segment after it is kept
        // as its value.
        DeepLink alreadyBought = DeepLink.parse(Uri.parse("it.alvovan://in_app_purchase/already_completed/it.alvovan.game.zoo"));
        assertEquals(DeepLinkSubActionType.IN_APP_PURCHASE_ALREADY_COMPLETED, alreadyBought.getSubAction());
        assertEquals("it.alvovan.game.zoo", alreadyBought.getSubAction().getDeepLinkSubActionValueOriginal());
    }
}
