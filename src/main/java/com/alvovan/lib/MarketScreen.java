/*
 * Market screen of this app: it passes every link chosen in the market to DeepLinksManager as an
 * internal link. It handles the login and premium-subscription bus events the way the main screen
 * does, keeping the offered game between the offer event and the subscription event.
 */
package com.alvovan.lib;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.purchase.events.AskMonetizationLoginEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.InitiatePremiumGameSubscriptionEvent;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.utils.DeepLink;

public class MarketScreen extends MarketActivity {

    /** The premium game whose offer is shown: its subscribe link buys it. */
    private GameMetaInfo mOfferedGame;

    @Override
    protected void downloadOrPlay(DeepLink aDeepLink) {
        DeepLinksManager.getInstance().handleLink(this, aDeepLink.getUri().toString(), DeepLinkType.INTERNAL);
    }

    public void onEventMainThread(Object event) {
        if (event instanceof AskMonetizationLoginEvent) {
            LoginManager.getInstance().showLoginDialog(this);
        } else if (event instanceof InitiatePremiumGameSubscriptionEvent) {
            mOfferedGame = ((InitiatePremiumGameSubscriptionEvent) event).getGameMetaInfo();
            // The game is remembered here because DoSubscriptionEvent brings only the SKU;
            // purchaseGame then pairs that SKU with this game.
            initiatePremiumGameSubscription(mOfferedGame.getAppleProductId());
        } else if (event instanceof DoSubscriptionEvent) {
            purchaseGame(((DoSubscriptionEvent) event).getGameSKU(), mOfferedGame);
        }
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
