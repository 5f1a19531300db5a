/*
 * Round back button drawn in code: a circular contour, a left-pointing chevron and, while busy, a
 * white arc that spins over the contour. A click first checks the busy flag; the first one sets it
 * and starts a Handler loop that advances the arc every frame, and later clicks are refused.
 * reset() clears the flag and stops the loop, and detaching from the window also cancels pending
 * frames.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round back button of the game-creator side panels. Once clicked it shows a spinning progress arc and ignores
 * further clicks until reset() is called (when the panel it leads to is shown).
 */
public class BackAndProgressButton extends View {
    /**
     * Length of the spinning arc, in degrees.
     */
    private static final int BAR_LENGTH = 90;
    /**
     * Degrees the arc advances per frame; with the 16ms delay a full turn takes 45 frames, about
     * 0.72s.
     */
    private static final int SPIN_SPEED = 8;
    private static final int DELAY_MILLIS = 16;

    private Paint mArrowPaint = new Paint();
    private Paint mContourPaint = new Paint();
    private Paint mBarPaint = new Paint();
    private RectF mCircleBounds = new RectF();
    private float mStrokeWidth;

    private boolean mInProgress;
    private int mProgress;

    /**
     * Each message moves the arc and posts the next one, so the loop runs only while mInProgress
     * stays true; the Handler is bound to the thread that creates the view.
     */
    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mInProgress) {
                mProgress = (mProgress + SPIN_SPEED) % 360;
                invalidate();
                mSpinHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    };

    public BackAndProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        setupPaint(mArrowPaint, 0xFF2A9FD6);
        setupPaint(mContourPaint, 0xFF2A9FD6);
        setupPaint(mBarPaint, 0xFFFFFFFF);
        setClickable(true);
    }

    private void setupPaint(Paint paint, int color) {
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void reset() {
        mInProgress = false;
        mSpinHandler.removeMessages(0);
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Returning false skips the base performClick, so click listeners are not called again
        // while busy.
        if (mInProgress) {
            return false;
        }
        mInProgress = true;
        mProgress = 0;
        mSpinHandler.sendEmptyMessage(0);
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is shrunk by one stroke width on each side so the stroke is not clipped: for
        // w=100, h=80 and a 4px stroke, size is 72 and the bounds run from (14,4) to (86,76).
        float size = Math.min(w, h) - 2 * mStrokeWidth;
        mCircleBounds = new RectF((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(mCircleBounds, mContourPaint);
        if (mInProgress) {
            // Angle 0 points right, so subtracting 90 starts the arc at the top.
            canvas.drawArc(mCircleBounds, mProgress - 90, BAR_LENGTH, false, mBarPaint);
        }
        float cx = mCircleBounds.centerX();
        float cy = mCircleBounds.centerY();
        // The chevron's half-height is a fifth of the circle's width; its point sits left of
        // centre, its open ends right.
        float half = mCircleBounds.width() / 5f;
        Path arrow = new Path();
        arrow.moveTo(cx + half / 2f, cy - half);
        arrow.lineTo(cx - half / 2f, cy);
        arrow.lineTo(cx + half / 2f, cy + half);
        canvas.drawPath(arrow, mArrowPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued frames so the loop does not keep posting after the view leaves the window.
        mSpinHandler.removeMessages(0);
    }
}
