package com.alvovan.lib;

import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;

public class ArtistScreen extends ArtistActivity {

    @Override
    public void onStartLoading() {
        // the sticker shows itself on the picture once its image is loaded
    }

    @Override
    protected Class<? extends BaseActivity> getGameCreatorActivityClass() {
        return CreatorActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
