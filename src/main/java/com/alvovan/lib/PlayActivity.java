package com.alvovan.lib;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;

public class PlayActivity extends PlayGameActivity {

    @Override
    public void onReplayGame() {
        finish();
        startActivity(getIntent());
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
