package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.utils.Utils;

public class FeedsUnreadedCountersView extends View {

    private Paint mTextPaint;
    private Paint mBodyPaint;
    private Bitmap mIcon;
    private String mCounter;

    private float mRadius;

    public FeedsUnreadedCountersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedsUnreadedCountersView(Context context) {
        super(context);
        init();
    }

    public FeedsUnreadedCountersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBodyPaint = new Paint();
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL);
        mBodyPaint.setColor(Color.RED);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(Utils.convertDpToPixel(8, getContext()));
        mTextPaint.setStrokeWidth(Utils.convertDpToPixel(2, getContext()));
        mTextPaint.setColor(Color.WHITE);
        mRadius = Utils.convertDpToPixel(8, getContext());
    }

    /**
     * The pair holds (height, width) in that order. first is the height.
     */
    private Pair<Integer, Integer> getTextBounds(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();

        return new Pair<Integer, Integer>(height, width);
    }


    public void setIcon(int icon) {
        // Decodes the drawable resource on every call. The bitmap is drawn at its native size,
        // unscaled.
        mIcon = BitmapFactory.decodeResource(getResources(), icon);
        invalidate();
    }

    public void updateCountersByValue(String counter) {
        mCounter = counter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        // The badge centre sits two radii (16 dp) right of the view centre, on the icon's row.
        float cx = bounds.centerX() + (mRadius * 2);
        float cy = bounds.centerY();
        if (mIcon != null) {
            canvas.drawBitmap(mIcon,
                    bounds.centerX() - mIcon.getWidth() / 2,
                    bounds.centerY() - mIcon.getHeight() / 2,
                    null);
        }

        // Any other string, including a non-numeric one, is drawn as is.
        if (mCounter != null && !mCounter.isEmpty() && !mCounter.equals("0")) {
            canvas.drawCircle(cx, cy, mRadius, mBodyPaint);
            Pair<Integer, Integer> pair = getTextBounds(mCounter, mTextPaint);
            // Centres the text using integer halves of its measured bounds. x moves left by half
            // the width, and the baseline drops by half the height.
            canvas.drawText(mCounter,
                    cx - pair.second / 2,
                    cy + (pair.first / 2), mTextPaint);
        }
    }

}
