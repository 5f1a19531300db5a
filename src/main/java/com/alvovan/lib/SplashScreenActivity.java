package com.alvovan.lib;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.NewBaseSplashActivity;
import com.alvovan.lib.repository.model.Game;

/**
 * The app's launcher: plays the intro, installs the bundled games and opens the main screen;
 * a VIEW link (or a push's link) goes on to the main screen.
 */
public class SplashScreenActivity extends NewBaseSplashActivity {

    @Override
    protected boolean gameIsLoaded(Game game) {
        return true;
    }

    @Override
    protected boolean firstGameIsLoaded(Game firstGame) {
        return true;
    }

    @Override
    protected boolean haveDeepLinks() {
        return getIntent().getData() != null;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
