/*
 * Shows swipeable text pages picked by the serializable GuideType extra: the artist pages for
 * TYPE_ARTIST, the welcome pages for any other value or no extra at all. onCreate loads the chosen
 * string array into mPages, which the pager adapter and the "n / total" indicator both read. The
 * pager's page-selected listener keeps the indicator in step with swipes, and the close button
 * finishes the activity.
 */
package com.viewpagerindicator;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.GuideType;

/**
 * The guide screen UiManager opens: swipeable pages explaining the screen named by the "guideType" extra.
 */
public class GuideActivity extends Activity {

    public static final String EXTRA_GUIDE_TYPE = "guideType";

    private String[] mPages;
    private TextView mPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);

        GuideType guideType = (GuideType) getIntent().getSerializableExtra(EXTRA_GUIDE_TYPE);
        mPages = getResources().getStringArray(guideType == GuideType.TYPE_ARTIST
                ? R.array.guide_artist_pages : R.array.guide_welcome_pages);

        mPageIndicator = (TextView) findViewById(R.id.guidePageIndicator);
        ViewPager pager = (ViewPager) findViewById(R.id.guidePager);
        pager.setAdapter(new GuidePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageIndicator(position);
            }
        });
        // ViewPager does not report its starting page as a selection, so the first page's
        // indicator is set here directly.
        showPageIndicator(0);

        findViewById(R.id.guideCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPageIndicator(int position) {
        // position is zero-based, so position 0 of three pages shows "1 / 3".
        mPageIndicator.setText((position + 1) + " / " + mPages.length);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a TextView built in code and returned as its own key, which is why
            // isViewFromObject compares by identity and destroyItem removes that same view.
            TextView page = new TextView(GuideActivity.this);
            page.setGravity(Gravity.CENTER);
            page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            page.setTextColor(Color.WHITE);
            page.setText(mPages[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
