package com.alvovan.lib.artist;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

/**
 * Base of the Artist screen's sticker panels (pack list, pack grid): a panel a third of the screen wide.
 */
public class StickerFragment extends Fragment {

    protected View mRootView;
    protected LinearLayout mProgressBarLayout;
    protected ArrayList<StickerPack> mStickerPackArrayList;

    /** Gives mRootView its width: a third of the screen. */
    protected void setFragmentWidth() {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = getResources().getDisplayMetrics().widthPixels / 3;
        mRootView.setLayoutParams(params);
    }
}
