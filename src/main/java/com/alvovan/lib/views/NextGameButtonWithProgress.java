/*
 * Draws a round button: a filled body disc, a chevron arrow, a contour ring, and a progress arc
 * that starts at twelve o'clock and sweeps mProgress degrees. The constructor reads colors, widths
 * and timing from XML attributes, and onSizeChanged derives the rectangles, radii and paints that
 * onDraw reads. Subclasses replace the body or arrow by overriding drawSolid and drawCustomPath.
 * Progress changes post to mSpinHandler, whose message triggers the repaint.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.R;

public class NextGameButtonWithProgress extends View {
    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;
    private int mFullRadius = 100;
    private int mCircleRadius = 80;
    private int mBarLength = 60;
    private int mBarWidth = 10;
    private float mContourSize = 5f;


    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;

    private int mBarColor = 0xFFFFFFFF;
    private int mContourColor = 0xFFFFFFFF;
    private int mBodyColor = Color.parseColor("#58FA58");
    private Paint mBarPaint = new Paint();
    private Paint mBodyPaint = new Paint();
    private Paint mContourPaint = new Paint();

    private RectF mCircleBounds = new RectF();
    private RectF mCircleInnerContour = new RectF();

    private int mSpinSpeed = 2;
    private int mDelayMillis = 0;

    private int mProgress = 0;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the view.
     */
    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public NextGameButtonWithProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.NextGameButtonWithProgress));
    }

    /**
     * Exact match: incrementProgress turns 361 into 0, so 360 is hit once per lap, and values set
     * past it through setProgress never count as finished.
     */
    public synchronized boolean isProgressFinished() {
        return mProgress == 360;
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
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);

        mBodyPaint.setColor(mBodyColor);
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL);

        mContourPaint.setColor(mContourColor);
        mContourPaint.setAntiAlias(true);
        mContourPaint.setStyle(Paint.Style.STROKE);
        mContourPaint.setStrokeWidth(mContourSize);
        mContourPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void setupBounds() {
        // The padding getters called here resolve to this class's overrides, which return the
        // mPadding fields (default 5). For a 300 by 200 view xOffset is 100, so left becomes 5 +
        // 50 = 55 on the first pass.
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        mPaddingTop = this.getPaddingTop() + (yOffset / 2);
        mPaddingBottom = this.getPaddingBottom() + (yOffset / 2);
        mPaddingLeft = this.getPaddingLeft() + (xOffset / 2);
        mPaddingRight = this.getPaddingRight() + (xOffset / 2);

        // For a 200 by 200 layout with 5 padding and a 10 bar this gives 15, 15, 185, 185; right
        // and bottom use the layout params width and height.
        mCircleBounds = new RectF(mPaddingLeft + mBarWidth,
                mPaddingTop + mBarWidth,
                this.getLayoutParams().width - mPaddingRight - mBarWidth,
                this.getLayoutParams().height - mPaddingBottom - mBarWidth);

        // Half-bar inset keeps the centered progress stroke inside mCircleBounds: 20, 20, 180, 180
        // in that example.
        mCircleInnerContour = new RectF(
                mCircleBounds.left + (mBarWidth / 2),
                mCircleBounds.top + (mBarWidth / 2),
                mCircleBounds.right - (mBarWidth / 2),
                mCircleBounds.bottom - (mBarWidth / 2));

        // Same example: (200 - 5 - 10) / 2 = 92, and mCircleRadius = 92 - 10 + 1 = 83.
        mFullRadius = (getLayoutParams().width - mPaddingRight - mBarWidth) / 2;
        mCircleRadius = (mFullRadius - mBarWidth) + 1;
    }

    private void parseAttributes(TypedArray a) {
        // getDimension returns pixels; the current field value is the fallback when an attribute
        // is absent.
        mBarWidth = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressBarWidth, mBarWidth);

        mSpinSpeed = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressSpeed, mSpinSpeed);

        mDelayMillis = a.getInteger(R.styleable.NextGameButtonWithProgress_delayInMillis,
                mDelayMillis);
        if (mDelayMillis < 0) {
            mDelayMillis = 0;
        }
        mBarColor = a.getColor(R.styleable.NextGameButtonWithProgress_progressbarColor, mBarColor);

        mBarLength = (int) a.getDimension(R.styleable.NextGameButtonWithProgress_progressBarLength, mBarLength);

        mBodyColor = a.getColor(R.styleable.NextGameButtonWithProgress_bodyColor, mBodyColor);
        mContourColor = a.getColor(R.styleable.NextGameButtonWithProgress_progressContourColor, mContourColor);
        mContourSize = a.getDimension(R.styleable.NextGameButtonWithProgress_progressContourSize, mContourSize);
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();
    }


    protected void drawSolid(Canvas canvas) {
        // A 360-degree sweep with the fill paint fills the whole oval of mCircleBounds; starting
        // at 360 equals starting at 0.
        canvas.drawArc(mCircleBounds, 360, 360, false, mBodyPaint);
    }

    // Draws a right-pointing arrow around the center of the clip bounds
    protected void drawCustomPath(Canvas canvas) {
        Rect rectangle = canvas.getClipBounds();
        Path path = new Path();
        // Offsets are fractions of the center coordinates, not the size, with integer division:
        // for a clip of 0, 0, 200, 200 the points are (84, 67), (116, 100), (84, 133). The open
        // path is stroked with the round-capped bar paint.
        path.moveTo(rectangle.centerX() - rectangle.centerX() / 6, rectangle.centerY() - rectangle.centerY() / 3);
        path.lineTo(rectangle.centerX() + rectangle.centerX() / 6, rectangle.centerY());
        path.lineTo(rectangle.centerX() - rectangle.centerX() / 6, rectangle.centerY() + rectangle.centerY() / 3);
        canvas.drawPath(path, mBarPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: the contour ring covers the body's edge, and the progress arc, drawn
        // last, lies over everything.
        drawSolid(canvas);
        drawCustomPath(canvas);
        canvas.drawArc(mCircleBounds, 360, 360, false, mContourPaint);
        canvas.drawArc(mCircleInnerContour, -90, mProgress, false, mBarPaint);
    }


    public void resetCount() {
        mProgress = 0;
        invalidate();
    }

    public synchronized void incrementProgress() {
        mProgress++;
        if (mProgress > 360) {
            mProgress = 0;
        }
        mSpinHandler.sendEmptyMessage(0);
    }

    public void setProgress(int i) {
        mProgress = i;
        mSpinHandler.sendEmptyMessage(0);
    }


    public int getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        mCircleRadius = circleRadius;
    }

    public int getBarLength() {
        return mBarLength;
    }

    public void setBarLength(int barLength) {
        mBarLength = barLength;
    }

    public int getBarWidth() {
        return mBarWidth;
    }

    /**
     * Setters only store values; paints and bounds are rebuilt in onSizeChanged, so a new width or
     * color shows after the next size change.
     */
    public void setBarWidth(int barWidth) {
        mBarWidth = barWidth;
    }

    @Override
    public int getPaddingTop() {
        return mPaddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        mPaddingTop = paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        mPaddingBottom = paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        mPaddingLeft = paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return mPaddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        mPaddingRight = paddingRight;
    }

    public int getBarColor() {
        return mBarColor;
    }

    public void setBarColor(int barColor) {
        mBarColor = barColor;
    }


    public int getBodyColor() {
        return mBodyColor;
    }

    public void setBodyColor(int rimColor) {
        mBodyColor = rimColor;
    }

    public int getSpinSpeed() {
        return mSpinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        mSpinSpeed = spinSpeed;
    }

    public int getDelayMillis() {
        return mDelayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        mDelayMillis = delayMillis;
    }

}
