/*
 * Game-creator screen of this app: it points the shared creator at this app's artist, player and
 * main screens. While the screen is resumed it handles save-popup events by handing the game's
 * path to the main screen. When a new game is ready, it opens the player on that path and closes
 * itself.
 */
package com.alvovan.lib;

import android.content.Intent;
import android.os.Bundle;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;

public class CreatorActivity extends GameCreatorActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // The bus is joined here and left in onPause, so onEventMainThread runs only while this
        // screen is in the foreground.
        registerEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseEventBus();
    }

    /** Home hands the game back: the main screen offers it in its save popup (BaseMainActivity.handleIntentArgs). */
    public void onEventMainThread(ShowSaveGamePopupEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString(BaseMainActivity.POPULATE_GAME_KEY, event.getGameToSavePath());
        launchMainActivity(bundle);
    }

    @Override
    protected Class<? extends BaseActivity> getArtistActivityClass() {
        return ArtistScreen.class;
    }

    @Override
    protected void goPlay(String newGamePath) {
        Intent intent = new Intent(this, playActivityClass());
        intent.putExtra(PlayGameActivity.GAME_PATH, newGamePath);
        startActivity(intent);
        // The creator is finished after the player starts, so Back from the player does not return
        // to it.
        finish();
    }

    @Override
    protected Class<? extends PlayGameActivity> playActivityClass() {
        return PlayActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
