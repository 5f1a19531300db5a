package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Player screen container: the navigation menu lies left of the game area and is shown by scrolling.
 * Finger scrolling is off; the activity opens and closes the menu on swipes.
 */
public class PlayHorizontalScrollView extends HorizontalScrollView {

    public PlayHorizontalScrollView(Context context) {
        super(context);
    }

    public PlayHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openNavigation() {
        smoothScrollTo(0, 0);
    }

    public void closeNavigation() {
        smoothScrollTo(getMaxScrollX(), 0);
    }

    public boolean isScrollable() {
        return getMaxScrollX() > 0;
    }

    public void finilize() {
        setMeasureListener(null);
    }

    private int getMaxScrollX() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
