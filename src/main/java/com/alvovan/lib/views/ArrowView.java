/*
 * Draws a white, round-capped chevron pointing right, positioned from the canvas clip-bounds
 * centre. On each size change, onSizeChanged records the size, computes paddings that centre a
 * square, configures the stroke paint and requests a redraw. onDraw rebuilds the three-point path
 * on every draw.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View
{
    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;
    /**
     * These defaults are replaced by setupBounds on every size change.
     */
    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;

    private Paint mArrowPaint = new Paint();
    private Paint mBodyPaint = new Paint();

    private final static int ARROW_COLOR = 0xFFFFFFFF;

    public ArrowView(Context context)
    {
        super(context);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void init()
    {

    }

    /**
     * The arrow paint gets its colour and stroke only here, so it keeps default settings until the
     * first size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mLayoutWidth = w;
        mLayoutHeight = h;
        setupBounds();
        setupPaints();
        invalidate();
    }

    private void setupPaints()
    {
        mArrowPaint.setColor(ARROW_COLOR);
        mArrowPaint.setAntiAlias(true);
        mArrowPaint.setStyle(Paint.Style.STROKE);
        mArrowPaint.setStrokeWidth(10);
        mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void setupBounds()
    {
        // Example: a 200x100 view gives minValue 100 and xOffset 100, so 50 is added to the left
        // and right padding and 0 to the top and bottom.
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);
        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        mPaddingTop = this.getPaddingTop()+(yOffset/2);
        mPaddingBottom = this.getPaddingBottom()+(yOffset/2);

        mPaddingLeft = this.getPaddingLeft()+(xOffset/2);
        mPaddingRight = this.getPaddingRight()+(xOffset/2);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Rect bounds = canvas.getClipBounds();
        Path arrowPath = new Path();
        // Offsets are fractions of the centre coordinates. For bounds 0..120 by 0..60 the centre
        // is (60,30), so the path runs from (50,20) to the tip (80,30) to (50,40).
        arrowPath.moveTo(bounds.centerX()-(bounds.centerX()/6), bounds.centerY()-(bounds.centerY()/3));
        arrowPath.lineTo(bounds.centerX()+(bounds.centerX()/3), bounds.centerY());
        arrowPath.lineTo(bounds.centerX()-(bounds.centerX()/6), bounds.centerY()+(bounds.centerY()/3));
        canvas.drawPath(arrowPath, mArrowPaint);
    }
}
