package com.alvovan.lib;

import android.content.Intent;
import android.os.Bundle;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.NewBaseSplashActivity;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.Utils;

/**
 * The app's launcher: plays the intro, installs the bundled games and opens the main screen;
 * a VIEW link (or a push's link) goes on to the main screen.
 */
public class SplashScreenActivity extends NewBaseSplashActivity {

    /** The intent with the link, which the splash hands on (handlePushEvent). */
    private Intent mLinkIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLinkIntent = getIntent();
        if (!Utils.isActivityLive(this, getMainActivityClass())) {
            // the splash opens the main screen with the link (PUSH_DATA), which follows it: BaseActivity is not to as well
            setIntent(new Intent(mLinkIntent).setData(null));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handlePushEvent() {
        setIntent(mLinkIntent);
        super.handlePushEvent();
    }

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
