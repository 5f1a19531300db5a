/*
 * Animation that moves and resizes a view by writing its left/top margins and its width/height on
 * each frame, interpolating each edge linearly between the two rects.
 */
package com.alvovan.lib.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and resizes a view (through its margin layout params) from one rect (left, top, right, bottom)
 * to another.
 */
public class ResizeMoveAnimation extends Animation {
    private View mView;
    private int mFromLeft, mFromTop, mFromRight, mFromBottom;
    private int mToLeft, mToTop, mToRight, mToBottom;

    public ResizeMoveAnimation(View view, int fromLeft, int fromTop, int fromRight, int fromBottom,
                               int toLeft, int toTop, int toRight, int toBottom) {
        mView = view;
        mFromLeft = fromLeft;
        mFromTop = fromTop;
        mFromRight = fromRight;
        mFromBottom = fromBottom;
        mToLeft = toLeft;
        mToTop = toTop;
        mToRight = toRight;
        mToBottom = toBottom;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation truncated to int: from 0 to 100 at time 0.25 gives 25.
        int left = (int) (mFromLeft + (mToLeft - mFromLeft) * interpolatedTime);
        int top = (int) (mFromTop + (mToTop - mFromTop) * interpolatedTime);
        int right = (int) (mFromRight + (mToRight - mFromRight) * interpolatedTime);
        int bottom = (int) (mFromBottom + (mToBottom - mFromBottom) * interpolatedTime);

        // The view's layout params must be MarginLayoutParams, or this cast fails.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        // The size comes from the interpolated edges: left 10 and right 60 give width 50.
        params.width = right - left;
        params.height = bottom - top;
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Reporting changed bounds tells the framework that the view's size changes during the
        // animation.
        return true;
    }
}
