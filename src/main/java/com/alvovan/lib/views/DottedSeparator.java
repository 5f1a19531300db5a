/*
 * Draws a row of gray dots, each with a 2dp radius, along the top of the view; each dot's centre
 * is four radii to the right of the previous one.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DottedSeparator extends View {

    private int mCircleRadius;
    private int mDrawCirclesNumber;
    private Paint mPaint;

    public DottedSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedSeparator(Context context) {
        super(context);
        init();
    }

    public DottedSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is recomputed on every draw; at a display density of 2.0, 2dp becomes 4px.
        mCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // The dot count is half the width times the radius. A 100px width with radius 4 gives 200
        // dots, centred at x = 4, 20, 36 and onward, all at y = radius.
        mDrawCirclesNumber = (getWidth() / 2) * mCircleRadius;
        canvas.drawPaint(mPaint);
        mPaint.setColor(Color.GRAY);
        int x = mCircleRadius;
        for (int i = 0; i < mDrawCirclesNumber; i++) {
            canvas.drawCircle(x, mCircleRadius, mCircleRadius, mPaint);
            x = x + 4 * mCircleRadius;
        }
    }
}
