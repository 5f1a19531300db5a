/*
 * Moves stickers in response to touches that another view forwards to this layout. onTouch shifts
 * each event into this layout's coordinates. On a down it picks the topmost sticker under the
 * finger. Later moves change that sticker's translation, scale and rotation. The mDown, mLast and
 * mMoved fields carry state between the events of one gesture, so the events must arrive in order,
 * starting with ACTION_DOWN.
 */
package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The sticker canvas of the Artist screen. Touches on the drawing area come to onTouch: one finger drags the sticker
 * under it, two fingers also scale and turn it, a tap on a text sticker edits its text. Every touch is also told to
 * the OnStartAnimationListener.
 */
public class StickerLayout extends FrameLayout implements View.OnTouchListener {

    private OnStartAnimationListener mOnStartAnimationListener;
    private StickerImage mActiveSticker;
    /**
     * Distance in pixels from the down point that turns a touch into a drag, so that lifting the
     * finger then does not count as a tap.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    /**
     * Finger spacing in pixels and finger angle in degrees at the previous two-finger event; each
     * move scales and turns the sticker by the change since then.
     */
    private float mLastDistance;
    private float mLastAngle;
    private boolean mMoved;

    public StickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnStartAnimationListener(OnStartAnimationListener listener) {
        mOnStartAnimationListener = listener;
    }

    /** Stickers start centred, at most half the canvas in each direction. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof StickerImage && ((StickerImage) child).getStickerType() == StickerImage.TYPE_STICKER) {
            StickerImage sticker = (StickerImage) child;
            // Width and height are 0 before the first layout, so stickers added then get no size
            // cap.
            if (getWidth() > 0) {
                sticker.setMaxWidth(getWidth() / 2);
                sticker.setMaxHeight(getHeight() / 2);
            }
            // The caller's params are replaced so the sticker starts centred; after that its
            // position changes only through translation.
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        super.addView(child, index, params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mOnStartAnimationListener != null) {
            mOnStartAnimationListener.onUserTouchEvent(event.getActionMasked());
        }
        // the event is in v's coordinates: shift it into this layout's
        int[] from = new int[2];
        int[] to = new int[2];
        v.getLocationOnScreen(from);
        getLocationOnScreen(to);
        // For example, if v sits at screen y 100 and this layout at y 40, dy is 60, so a touch at
        // y 10 in v is at y 70 here.
        float dx = from[0] - to[0];
        float dy = from[1] - to[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX() + dx;
                mDownY = mLastY = event.getY() + dy;
                mMoved = false;
                mActiveSticker = findStickerAt(mLastX, mLastY);
                if (mActiveSticker != null) {
                    // Bringing the sticker to the front makes it the last child, so it draws on
                    // top, and findStickerAt, which scans from the last child, finds it first.
                    mActiveSticker.bringToFront();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startTwoFingers(event, dx, dy);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActiveSticker != null) {
                    moveSticker(event, dx, dy);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With two fingers down, the finger that stays has the other index; resetting the
                // last point to it stops the sticker jumping when moves fall back to one-finger
                // tracking.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining) + dx;
                mLastY = event.getY(remaining) + dy;
                break;
            case MotionEvent.ACTION_UP:
                if (mActiveSticker != null && !mMoved && mActiveSticker.isText()) {
                    mActiveSticker.editText();
                }
                mActiveSticker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mActiveSticker = null;
                break;
        }
        return true;
    }

    private void startTwoFingers(MotionEvent event, float dx, float dy) {
        mLastDistance = distance(event);
        mLastAngle = angle(event);
        mLastX = (event.getX(0) + event.getX(1)) / 2 + dx;
        mLastY = (event.getY(0) + event.getY(1)) / 2 + dy;
        // A gesture that ever uses two fingers never counts as a tap.
        mMoved = true;
    }

    private void moveSticker(MotionEvent event, float dx, float dy) {
        float x;
        float y;
        if (event.getPointerCount() >= 2) {
            x = (event.getX(0) + event.getX(1)) / 2 + dx;
            y = (event.getY(0) + event.getY(1)) / 2 + dy;
            float distance = distance(event);
            float angle = angle(event);
            // The spacing is 0 when both fingers share a point, and the scale is skipped to avoid
            // dividing by it. For example, fingers 100 px apart moving to 150 px apart scale the
            // sticker by 1.5.
            if (mLastDistance > 0) {
                float scale = distance / mLastDistance;
                mActiveSticker.setScaleX(mActiveSticker.getScaleX() * scale);
                mActiveSticker.setScaleY(mActiveSticker.getScaleY() * scale);
            }
            mActiveSticker.setRotation(mActiveSticker.getRotation() + angle - mLastAngle);
            mLastDistance = distance;
            mLastAngle = angle;
        } else {
            x = event.getX() + dx;
            y = event.getY() + dy;
            if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                mMoved = true;
            }
        }
        // The sticker moves by how far the finger, or the two fingers' midpoint, travelled since
        // the last event.
        mActiveSticker.setTranslationX(mActiveSticker.getTranslationX() + x - mLastX);
        mActiveSticker.setTranslationY(mActiveSticker.getTranslationY() + y - mLastY);
        mLastX = x;
        mLastY = y;
    }

    /** The topmost sticker whose (moved, scaled, turned) image holds the point. */
    private StickerImage findStickerAt(float x, float y) {
        Matrix inverse = new Matrix();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof StickerImage && ((StickerImage) child).getStickerType() == StickerImage.TYPE_STICKER
                    && child.getMatrix().invert(inverse)) {
                // The point is made relative to the child's layout box, then mapped through the
                // inverse of its matrix, which undoes the translation, scale and rotation. This
                // lets the hit test use the child's plain width and height.
                float[] point = {x - child.getLeft(), y - child.getTop()};
                inverse.mapPoints(point);
                if (point[0] >= 0 && point[0] < child.getWidth() && point[1] >= 0 && point[1] < child.getHeight()) {
                    return (StickerImage) child;
                }
            }
        }
        return null;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
