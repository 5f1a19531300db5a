/*
 * Horizontal scroll view that tells an optional listener about each measure pass before measuring
 * itself, with a flag marking the first pass seen while a listener was set.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    public interface OnMeasureListener {
        void measureInvoked(boolean firstTime, int widthMeasureSpec, int heightMeasureSpec);
    }

    private OnMeasureListener mMeasureListener;
    private boolean mMeasured;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMeasureListener(OnMeasureListener listener) {
        mMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMeasureListener != null) {
            // mMeasured is set only when a listener exists, so firstTime is true on the first pass
            // that reaches a listener; the call happens before super.onMeasure, with the raw
            // specs.
            mMeasureListener.measureInvoked(!mMeasured, widthMeasureSpec, heightMeasureSpec);
            mMeasured = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
