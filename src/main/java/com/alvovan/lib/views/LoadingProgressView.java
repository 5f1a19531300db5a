/*
 * Keeps the contour ring and progress arc of NextGameButtonWithProgress but empties both drawing
 * hooks, so no body or arrow appears, and draws mText centered over them with its own paint.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class LoadingProgressView extends NextGameButtonWithProgress {
    private Paint mTextPaint = new Paint();
    private String mText;

    public LoadingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does not invalidate; the new text appears at the next redraw.
     */
    public void setText(String text) {
        mText = text;
    }

    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void drawSolid(Canvas canvas) {
    }

    @Override
    protected void drawCustomPath(Canvas canvas) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mTextPaint.descent() - mTextPaint.ascent();
        float verticalTextOffset = (textHeight / 2) - mTextPaint.descent();
        float horizontalTextOffset = mTextPaint.measureText(mText) / 2.0f;
        canvas.drawText(mText, (getWidth() / 2) - horizontalTextOffset, (getHeight() / 2) + verticalTextOffset, mTextPaint);
    }
}
