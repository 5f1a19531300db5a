/*
 * Player screen of this app. Replay restarts the same intent, so it plays the same game path. A
 * related game goes through the main screen: its path is put under GAME_PATH, and
 * MainActivity.onResume reads it and starts the game.
 */
package com.alvovan.lib;

import android.os.Bundle;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.model.Game;

public class PlayActivity extends PlayGameActivity {

    @Override
    public void onReplayGame() {
        // The new activity receives the current intent, so its extras, including the game path,
        // are unchanged.
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void startRelatedGame(Game game) {
        super.startRelatedGame(game);
        // the main screen that started this player has finished: it is opened again to play the next game
        Bundle bundle = new Bundle();
        // GAME_PATH is the key MainActivity.onResume reads and then removes.
        bundle.putString(GAME_PATH, game.getPath());
        launchMainActivity(bundle);
    }

    @Override
    protected Class<? extends GameCreatorActivity> getGameCreatorActivity() {
        return CreatorActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
