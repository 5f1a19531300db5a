/*
 * Single-line text field that fits its text to the width by shrinking the font, and tells a
 * listener when the back key is released while the soft keyboard is up. The size the caller sets
 * is kept as an upper bound; every text change, size change or new text size reruns resizeText(),
 * which steps down from that bound until the text fits or the 8sp floor is reached. Key handling
 * happens in onKeyPreIme, before the input method consumes the back key.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Single-line EditText that shrinks its text to fit its width and reports the keyboard being hidden by the back key.
 */
public class AutoResizeEditText extends EditText {

    public interface IOnHideKeyboardListener {
        void onHideEvent(AutoResizeEditText inputView);
    }

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private IOnHideKeyboardListener mKeyboardListener;
    /**
     * The size set through setTextSize, in pixels: resizeText() always starts from it, so shorter
     * text can grow back to it.
     */
    private float mMaxTextSize;
    private final float mMinTextSize;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        // The floor converted to pixels once, using the display's scaled density.
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    public void setKeyboardListener(IOnHideKeyboardListener listener) {
        mKeyboardListener = listener;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key counts, so a single press notifies once; the event
        // still goes to the base class afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mKeyboardListener != null) {
            mKeyboardListener.onHideEvent(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the width is 0; returning keeps the text from shrinking to the floor, and
        // onSizeChanged reruns this once the width is known.
        if (availableWidth <= 0) {
            return;
        }
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // Shrinks 1px per step: with a 40px maximum and text 300px wide in a 240px field, the size
        // drops until measureText fits or the size reaches the floor.
        while (size > mMinTextSize && paint.measureText(text) > availableWidth) {
            size -= 1f;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            // Calls the base setter directly so the override does not overwrite mMaxTextSize with
            // the shrunk size and rerun this method.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
