/*
 * A tab that combines an unread-counter widget with a text label, both taken from an inflated
 * feed_tab_view layout. setIcon and updateCounters forward to the counter view, and setLabel
 * forwards to the TextView.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;

public class FeedTabView extends FrameLayout {

    private FeedsUnreadedCountersView mUnreadedCountersView;
    private TextView mLabel;

    public FeedTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FeedTabView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflated with no parent and then added; the layout root must be a LinearLayout
        // containing views with the ids counters and label.
        LinearLayout contentView = (LinearLayout) inflate(getContext(), R.layout.feed_tab_view, null);
        mUnreadedCountersView = (FeedsUnreadedCountersView) contentView.findViewById(R.id.counters);
        mLabel = (TextView) contentView.findViewById(R.id.label);
        this.addView(contentView);
    }

    public void setIcon(int icon) {
        mUnreadedCountersView.setIcon(icon);

    }

    public void setLabel(String text) {
    	mLabel.setText(text);
    }

    /**
     * The counter string is passed on unchanged to the counter view.
     */
    public void updateCounters(String counters) {
        mUnreadedCountersView.updateCountersByValue(counters);
    }

}
