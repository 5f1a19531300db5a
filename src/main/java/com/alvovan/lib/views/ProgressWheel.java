/*
 * Circular progress indicator drawn in code: a grey rim, a blue bar and one or more centred text
 * lines. In spinning mode a Handler loop moves a fixed 60-degree bar around the rim; otherwise the
 * bar sweeps clockwise from the top by mProgress degrees. spin(), stopSpinning() and setProgress()
 * switch between the two modes and all share the same message queue, so each clears or posts
 * messages to keep a single loop.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress view: a rim with a bar that either spins or shows a progress (in degrees), and a centred text.
 */
public class ProgressWheel extends View {
    /**
     * Bar length in degrees, degrees added per frame, and delay between frames in milliseconds.
     */
    private int mBarLength = 60;
    private int mSpinSpeed = 4;
    private int mDelayMillis = 16;

    private float mBarWidth;
    private float mRimWidth;
    private int mBarColor = 0xFF2A9FD6;
    private int mRimColor = 0xFFDDDDDD;
    private int mTextColor = Color.BLACK;

    private Paint mBarPaint = new Paint();
    private Paint mRimPaint = new Paint();
    private Paint mTextPaint = new Paint();

    private RectF mCircleBounds = new RectF();

    /**
     * Start angle offset while spinning, sweep in degrees otherwise.
     */
    private int mProgress = 0;
    private boolean mIsSpinning = false;
    private String[] mSplitText = {};

    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Redraws on every message, even when not spinning, which is how setProgress gets its
            // single repaint.
            invalidate();
            if (mIsSpinning) {
                mProgress += mSpinSpeed;
                // Resets once past 360, so the offset stays within 0..364.
                if (mProgress > 360) {
                    mProgress = 0;
                }
                mSpinHandler.sendEmptyMessageDelayed(0, mDelayMillis);
            }
        }
    };

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mRimWidth = mBarWidth;
        setupPaints();
    }

    private void setupPaints() {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);

        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);

        mTextPaint.setColor(mTextColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits the largest square inside the padding, centred, then insets it by the bar width:
        // for w=200, h=120, no padding and an 8px bar, size is 120 and the bounds run from (48,8)
        // to (152,112).
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f + mBarWidth;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f + mBarWidth;
        mCircleBounds = new RectF(left, top, left + size - 2 * mBarWidth, top + size - 2 * mBarWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Full circle for the rim.
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (mIsSpinning) {
            canvas.drawArc(mCircleBounds, mProgress - 90, mBarLength, false, mBarPaint);
        } else {
            canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
        }

        float lineHeight = mTextPaint.getFontSpacing();
        // Centres the block of lines: for three lines with 20px spacing the first baseline sits
        // 20px above centre, and subtracting half of descent plus ascent moves each baseline so
        // the glyphs, not the baseline, are centred.
        float y = mCircleBounds.centerY() - lineHeight * (mSplitText.length - 1) / 2f
                - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        for (String line : mSplitText) {
            canvas.drawText(line, mCircleBounds.centerX(), y, mTextPaint);
            y += lineHeight;
        }
    }

    public void spin() {
        if (!mIsSpinning) {
            mIsSpinning = true;
            mProgress = 0;
            mSpinHandler.sendEmptyMessage(0);
        }
    }

    public void stopSpinning() {
        mIsSpinning = false;
        mProgress = 0;
        mSpinHandler.removeMessages(0);
        invalidate();
    }

    /**
     * Stops any spin and posts one message, which only repaints since spinning is off.
     */
    public void setProgress(int progress) {
        mIsSpinning = false;
        mSpinHandler.removeMessages(0);
        mProgress = progress;
        mSpinHandler.sendEmptyMessage(0);
    }

    public void setText(String text) {
        // Null clears the text; each newline starts a new centred line.
        mSplitText = text == null ? new String[0] : text.split("\n");
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop on detach so no messages stay queued for a view no longer shown.
        mIsSpinning = false;
        mSpinHandler.removeMessages(0);
    }
}
