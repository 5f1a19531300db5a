/*
 * Main screen of the app: its buttons lead to play, the artist, the market and sharing, and it
 * follows deep links and push links. A single handler reacts to bus events: save popup, premium
 * subscription, login request, push link and install failure. The static list msMainScreens is
 * shared by all instances and decides which one receives deep links, kept current through
 * onCreate, onResume and onDestroy. A game path left in the intent by the player is played on
 * resume.
 */
package com.alvovan.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.activities.NewBaseSplashActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.errors.events.GameInstallingFailed;
import com.alvovan.lib.listeners.DeepLinkListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.purchase.events.AskMonetizationLoginEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.HandlePushLinkEvent;
import com.alvovan.lib.purchase.events.InitiatePremiumGameSubscriptionEvent;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import java.util.ArrayList;

public class MainActivity extends BaseMainActivity implements DeepLinkListener {

    /** The main screens not destroyed, the one shown last at the end: the one the user sees or comes back to. */
    private static final ArrayList<MainActivity> msMainScreens = new ArrayList<>();

    /** The premium game whose offer is shown: its subscribe link buys it. */
    private GameMetaInfo mOfferedGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPlayButton(R.id.main_play);
        setupArtistButton(R.id.main_artist);
        setupMarketButton(R.id.main_market);
        setupShareButton(R.id.main_share);
        // Called again from onResume; because the screen is removed before it is added, repeated
        // calls leave it in the list once.
        followLinks(true);
        registerGoogleCloudMessages();
        UploadCenter.getInstance().loadPublishOptions(this);
        ContentManager.getInstance().askForRating(this);
        ContentManager.getInstance().askForLogin(this);
        Bundle extras = getIntent().getExtras();
        handleIntentArgs(extras);
        // A push's link travels in PUSH_DATA and is followed only after the intent's other
        // arguments are handled.
        if (extras != null && extras.getString(NewBaseSplashActivity.PUSH_DATA) != null) {
            DeepLinksManager.getInstance().handleLink(this, extras.getString(NewBaseSplashActivity.PUSH_DATA), DeepLinkType.INTERNAL);
        }
    }

    /** Puts this main screen last, as the one shown last (takes it off when destroyed): the last one alone follows links. */
    private void followLinks(boolean shown) {
        // Every listed screen is unregistered first, so at most one listener (the last) stays
        // registered whatever the earlier order was.
        for (MainActivity main : msMainScreens) {
            DeepLinksManager.getInstance().unregisterDeepLinkListener(main);
        }
        // Remove before add keeps each screen in the list at most once and moves it to the end;
        // with [A, B], A resuming gives [B, A] and A becomes the listener.
        msMainScreens.remove(this);
        if (shown) {
            msMainScreens.add(this);
        }
        // When the last screen is destroyed the list is empty and no listener is registered.
        if (!msMainScreens.isEmpty()) {
            DeepLinksManager.getInstance().registerDeepLinkListener(msMainScreens.get(msMainScreens.size() - 1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        followLinks(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        followLinks(true);
        // the player hands on the next game (play forever) by opening this screen with its path
        String nextGamePath = getIntent().getStringExtra(PlayGameActivity.GAME_PATH);
        if (nextGamePath != null) {
            // The extra is removed so a later resume with the same intent does not start the game
            // again.
            getIntent().removeExtra(PlayGameActivity.GAME_PATH);
            goPlay(nextGamePath);
        }
    }

    /**
     * Event types not matched by this chain are ignored.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof ShowSaveGamePopupEvent) {
            showSaveGamePopup(Repository.getInstance().getItem(((ShowSaveGamePopupEvent) event).getGameToSavePath()));
        } else if (event instanceof InitiatePremiumGameSubscriptionEvent) {
            // The offered game is kept because the later DoSubscriptionEvent carries only the SKU;
            // the purchase uses the game from the last offer received.
            mOfferedGame = ((InitiatePremiumGameSubscriptionEvent) event).getGameMetaInfo();
            initiatePremiumGameSubscription(mOfferedGame.getAppleProductId());
        } else if (event instanceof DoSubscriptionEvent) {
            purchaseGame(((DoSubscriptionEvent) event).getGameSKU(), mOfferedGame);
        } else if (event instanceof AskMonetizationLoginEvent) {
            LoginManager.getInstance().showLoginDialog(this);
        } else if (event instanceof HandlePushLinkEvent) {
            DeepLinksManager.getInstance().handleLink(this, ((HandlePushLinkEvent) event).getUrl(), DeepLinkType.INTERNAL);
        } else if (event instanceof GameInstallingFailed) {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMarketSearch(String marketSearchUrl) {
        openMarket(marketSearchUrl);
    }

    @Override
    public void onGameInDownloadProgress() {
        Toast.makeText(this, getString(R.string.Loading), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlayGameClicked(String gamePath) {
        goPlay(gamePath);
    }

    @Override
    protected int layoutForActivity() {
        return R.layout.main_activity;
    }

    @Override
    protected void openArtist() {
        // The artist always starts on a new game from here.
        startActivity(new Intent(this, ArtistScreen.class).putExtra(ArtistActivity.EXTRA_NEW_GAME, true));
    }

    @Override
    protected Class<? extends MarketActivity> marketActivityClass() {
        return MarketScreen.class;
    }

    @Override
    public void openMarket(String url) {
        Intent intent = new Intent(this, marketActivityClass());
        intent.putExtra(MarketActivity.URL_KEY, url);
        startActivity(intent);
    }

    @Override
    protected void gameLoadingFailed(Game choseGame) {
        Toast.makeText(this, getString(R.string.this_game_is_broken), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Class<? extends PlayGameActivity> playActivityClass() {
        return PlayActivity.class;
    }

    @Override
    protected String getGamePath() {
        // The game this screen loads is the repository's welcome game.
        return Repository.getInstance().getWelcomeGamePath();
    }

    @Override
    protected boolean waitUntilFullGameLoaded() {
        return true;
    }

    @Override
    protected boolean waitUntilFirstQuestionLoaded() {
        return false;
    }

    @Override
    protected boolean inAppPurchaseEnabled() {
        return true;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
