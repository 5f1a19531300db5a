/*
 * Draws a circular progress ring with a centered label: a stroked arc starts at twelve o'clock and
 * sweeps mProgress degrees, so 0 draws nothing and 360 closes the ring. onSizeChanged fixes the
 * arc rectangle and paints, and onDraw only reads them. Progress changes post to mSpinHandler,
 * whose message triggers the repaint, and finishProgress repeats a one-degree step every 10 ms on
 * that handler until the ring is full.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

public class IncrementalLoadingCircle extends View {
    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;
    private int mBarWidth = 10;


    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;

    private int mBarColor = 0xFFFFFFFF;

    private Paint mBarPaint = new Paint();
    private Paint mTextPaint = new Paint();

    private RectF mCircleBounds = new RectF();
    private RectF mCircleInnerContour = new RectF();

    private String mLoadingLabel;

    private int mProgress = 0;


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so
     * repaints happen there.
     */
    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public IncrementalLoadingCircle(Context context) {
        super(context);
        init();
    }

    public IncrementalLoadingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public synchronized boolean isProgressFinished() {
        return mProgress >= 360;
    }

    private void init() {
        mLoadingLabel = getContext().getString(R.string.loading_label);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mLayoutWidth = w;
        mLayoutHeight = h;

        setupBounds();
        setupPaints();

        invalidate();
    }

    private void setupPaints() {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);

        mTextPaint.setColor(mBarColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(34);
    }

    private void setupBounds() {
        // Fits a square into the view by splitting the longer side's surplus between its two
        // paddings: 200 by 100 gives xOffset 100, adding 50 left and right.
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        mPaddingTop = this.getPaddingTop() + (yOffset / 2);
        mPaddingBottom = this.getPaddingBottom() + (yOffset / 2);
        mPaddingLeft = this.getPaddingLeft() + (xOffset / 2);
        mPaddingRight = this.getPaddingRight() + (xOffset / 2);

        // Insets by the bar width on every side; the right and bottom edges use the layout params
        // width and height, not w and h.
        mCircleBounds = new RectF(mPaddingLeft + mBarWidth,
                mPaddingTop + mBarWidth,
                this.getLayoutParams().width - mPaddingRight - mBarWidth,
                this.getLayoutParams().height - mPaddingBottom - mBarWidth);

        // The stroke is centered on its path, so a further half-bar inset (integer division, 10
        // gives 5) keeps the whole stroke inside mCircleBounds.
        mCircleInnerContour = new RectF(
                mCircleBounds.left + (mBarWidth / 2),
                mCircleBounds.top + (mBarWidth / 2),
                mCircleBounds.right - (mBarWidth / 2),
                mCircleBounds.bottom - (mBarWidth / 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(mCircleInnerContour, -90, mProgress, false, mBarPaint);
        // Center the label both horizontally and vertically in the view
        float textHeight = mTextPaint.descent() - mTextPaint.ascent();
        // Ascent is negative: with ascent -30 and descent 8 the offset is 19 - 8 = 11, and a
        // baseline 11 below center puts the glyph box's middle on the center.
        float verticalTextOffset = (textHeight / 2) - mTextPaint.descent();
        float horizontalTextOffset = mTextPaint.measureText(mLoadingLabel) / 2.0f;
        canvas.drawText(mLoadingLabel, (getWidth() / 2) - horizontalTextOffset, (getHeight() / 2) + verticalTextOffset, mTextPaint);
    }

    private int getProgress() {
        return mProgress;
    }

    private void resetCount() {
        mProgress = 0;
        invalidate();
    }

    private synchronized void incrementProgress() {
        mProgress++;
        // Wraps after a full lap: 360 stays and counts as finished, and the next step gives 361,
        // reset to 0.
        if (mProgress > 360) {
            mProgress = 0;
        }
        mSpinHandler.sendEmptyMessage(0);
    }

    private void setProgress(int i) {
        mProgress = i;
        mSpinHandler.sendEmptyMessage(0);
    }

    private void finishProgress() {
        // Each run makes one step and reschedules itself; from 358 it steps to 359, then 360, and
        // the next run sees a finished ring and ends the chain.
        mSpinHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isProgressFinished()) {
                    incrementProgress();
                    finishProgress();
                }
            }
        }, 10);
    }
}
