package com.alvovan.lib;

import android.content.Intent;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;

public class CreatorActivity extends GameCreatorActivity {

    @Override
    protected Class<? extends BaseActivity> getArtistActivityClass() {
        return ArtistScreen.class;
    }

    @Override
    protected void goPlay(String newGamePath) {
        Intent intent = new Intent(this, playActivityClass());
        intent.putExtra(PlayGameActivity.GAME_PATH, newGamePath);
        startActivity(intent);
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
