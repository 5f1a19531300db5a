/*
 * Popover shown as a full-size overlay in a parent ViewGroup, with a white rounded bubble that
 * holds the inflated layout and an arrow aimed at a target rect. The content size must be set
 * before showing, because placeBubble() reads it to choose the arrow side, clip the bubble to the
 * room on that side, clamp it inside the group and build the outline path that onDraw fills. The
 * delegate hears will/did show and will/did dismiss; with animation the did callbacks come from
 * the end of a 200ms fade. Touches outside the bubble dismiss it unless that is turned off.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Popover: a bubble holding the inflated content layout, laid over a parent ViewGroup and pointing with an
 * arrow at a rect (window coordinates), on the allowed side that has room for it.
 */
public class PopoverView extends RelativeLayout {

    public interface PopoverViewDelegate {
        void popoverViewWillShow(PopoverView view);

        void popoverViewDidShow(PopoverView view);

        void popoverViewWillDismiss(PopoverView view);

        void popoverViewDidDismiss(PopoverView view);
    }

    /**
     * Bit flags for the arrow's direction; callers combine them, so 15 allows all four sides.
     */
    private static final int ARROW_UP = 0x01;
    private static final int ARROW_DOWN = 0x02;
    private static final int ARROW_LEFT = 0x04;
    private static final int ARROW_RIGHT = 0x08;

    private static final long ANIMATION_DURATION = 200;

    private FrameLayout mPopoverView;
    private Point mContentSize = new Point(0, 0);
    private PopoverViewDelegate mDelegate;
    private boolean mDissmissOnTouch = true;
    /**
     * Set once dismissal starts; nothing clears it, so each instance is dismissed once.
     */
    private boolean mIsDismissing;

    private final int mArrowSize;
    private final int mPadding;
    private final float mCornerRadius;
    /**
     * Bubble bounds in the parent group's coordinates, set by placeBubble and used for drawing and
     * hit tests.
     */
    private Rect mBubbleFrame = new Rect();
    private Path mBubblePath = new Path();
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PopoverView(Context context, int layoutId) {
        super(context);
        // A ViewGroup skips onDraw by default; this turns it back on so the bubble path is
        // painted.
        setWillNotDraw(false);
        mArrowSize = (int) dpToPx(12);
        mPadding = (int) dpToPx(4);
        mCornerRadius = dpToPx(8);

        mFillPaint.setColor(Color.WHITE);
        mBorderPaint.setColor(0xFFAAAAAA);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(dpToPx(1));

        mPopoverView = new FrameLayout(context);
        mPopoverView.setPadding(mPadding, mPadding, mPadding, mPadding);
        // The layout is inflated into the bubble's frame at once, so callers can find its views
        // right after construction.
        LayoutInflater.from(context).inflate(layoutId, mPopoverView, true);
        addView(mPopoverView);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setDelegate(PopoverViewDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDissmissOnTouch(boolean dissmissOnTouch) {
        mDissmissOnTouch = dissmissOnTouch;
    }

    /**
     * Content size without padding; it has to be set before showing, as placement reads it then.
     */
    public void setContentSizeForViewInPopover(Point size) {
        mContentSize = size;
    }

    /**
     * Frame of the view in window coordinates; a width or height of -1 means the view's own.
     */
    public static Rect getFrameForView(View v, int width, int height) {
        // A width or height of 0 or more replaces the view's own size in the rect.
        int[] location = new int[2];
        v.getLocationInWindow(location);
        return new Rect(location[0], location[1],
                location[0] + (width >= 0 ? width : v.getWidth()),
                location[1] + (height >= 0 ? height : v.getHeight()));
    }

    /**
     * Shows the popover over group, pointing at originRect (window coordinates) from one of arrowDirections
     * (bits: 1 up, 2 down, 4 left, 8 right). x and y, when not -1, fix the bubble's position in the group.
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated, int x, int y) {
        int[] groupLocation = new int[2];
        group.getLocationInWindow(groupLocation);
        // Works on a copy so the caller's rect is left as is, then moves it from window into group
        // coordinates: a group at window y=100 turns an origin top of 150 into 50.
        Rect origin = new Rect(originRect);
        origin.offset(-groupLocation[0], -groupLocation[1]);
        placeBubble(group.getWidth(), group.getHeight(), origin, arrowDirections, x, y);

        if (mDelegate != null) {
            mDelegate.popoverViewWillShow(this);
        }
        // Fills the whole group so touches outside the bubble reach onTouchEvent.
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animated) {
            // Starts fully transparent; the did-show callback waits for the fade to end.
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    notifyDidShow();
                }
            });
        } else {
            notifyDidShow();
        }
    }

    private void notifyDidShow() {
        if (mDelegate != null) {
            mDelegate.popoverViewDidShow(this);
        }
    }

    public void dissmissPopover(boolean animated) {
        // Returns at once if the popover is not attached or is already dismissing, so delegates
        // hear each dismissal once.
        if (getParent() == null || mIsDismissing) {
            return;
        }
        mIsDismissing = true;
        if (mDelegate != null) {
            mDelegate.popoverViewWillDismiss(this);
        }
        if (animated) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeFromGroup();
                }
            });
        } else {
            removeFromGroup();
        }
    }

    private void removeFromGroup() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mDelegate != null) {
            mDelegate.popoverViewDidDismiss(this);
        }
    }

    /**
     * Whether the touch (raw screen coordinates) falls on the bubble.
     */
    public boolean isPopoverTouched(MotionEvent event) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Raw screen coordinates are shifted by this view's screen position before testing the
        // bubble frame.
        return mBubbleFrame.contains((int) event.getRawX() - location[0], (int) event.getRawY() - location[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the bubble that its content did not handle are consumed so they do not
        // dismiss it.
        if (mBubbleFrame.contains((int) event.getX(), (int) event.getY())) {
            return true;
        }
        // Dismisses on the first down event outside the bubble and consumes the rest of that
        // gesture.
        if (mDissmissOnTouch) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dissmissPopover(true);
            }
            return true;
        }
        // With dismiss-on-touch off, returning false lets the touch go on to the views beneath.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fill first, then border, so the grey outline sits on top.
        canvas.drawPath(mBubblePath, mFillPaint);
        canvas.drawPath(mBubblePath, mBorderPaint);
    }

    private void placeBubble(int groupWidth, int groupHeight, Rect origin, int arrowDirections, int x, int y) {
        int width = mContentSize.x + 2 * mPadding;
        int height = mContentSize.y + 2 * mPadding;

        // the first allowed side with room, else the one that lacks the least
        int[] directions = {ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT};
        // Room left for the bubble on each side, minus the arrow: UP puts the bubble below the
        // origin, DOWN above, LEFT to its right and RIGHT to its left. In an 800x600 group, an
        // origin spanning y 450..500 with a 24px arrow and a 200px bubble gives UP 76 (short by
        // 124) and DOWN 426, so DOWN is chosen.
        int[] spaces = {groupHeight - origin.bottom - mArrowSize, origin.top - mArrowSize,
                groupWidth - origin.right - mArrowSize, origin.left - mArrowSize};
        int[] needed = {height, height, width, width};
        // If no allowed bit is set, the loop picks nothing and UP stays the choice; ties keep the
        // earlier side.
        int direction = ARROW_UP;
        int space = spaces[0];
        int bestShortfall = Integer.MAX_VALUE;
        for (int i = 0; i < directions.length; i++) {
            if ((arrowDirections & directions[i]) == 0) {
                continue;
            }
            int shortfall = needed[i] - spaces[i];
            if (shortfall < bestShortfall) {
                bestShortfall = shortfall;
                direction = directions[i];
                space = spaces[i];
            }
            if (shortfall <= 0) {
                break;
            }
        }
        boolean vertical = direction == ARROW_UP || direction == ARROW_DOWN;
        if (vertical) {
            // Clips the bubble along the arrow's axis to the room on that side, never below 0.
            height = Math.min(height, Math.max(space, 0));
        } else {
            width = Math.min(width, Math.max(space, 0));
        }
        // Also keeps the bubble no larger than the group, so the clamps below have a valid range.
        width = Math.min(width, groupWidth);
        height = Math.min(height, groupHeight);

        int left;
        int top;
        switch (direction) {
            case ARROW_UP:
                left = origin.centerX() - width / 2;
                top = origin.bottom + mArrowSize;
                break;
            case ARROW_DOWN:
                left = origin.centerX() - width / 2;
                top = origin.top - mArrowSize - height;
                break;
            case ARROW_LEFT:
                left = origin.right + mArrowSize;
                top = origin.centerY() - height / 2;
                break;
            default:
                left = origin.left - mArrowSize - width;
                top = origin.centerY() - height / 2;
                break;
        }
        // A fixed x or y replaces the computed position but is still clamped into the group.
        if (x >= 0) {
            left = x;
        }
        if (y >= 0) {
            top = y;
        }
        left = clamp(left, 0, groupWidth - width);
        top = clamp(top, 0, groupHeight - height);
        mBubbleFrame.set(left, top, left + width, top + height);

        // The content frame gets the bubble's exact size and position as margins inside this
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        mPopoverView.setLayoutParams(params);

        mBubblePath.reset();
        mBubblePath.addRoundRect(new RectF(mBubbleFrame), mCornerRadius, mCornerRadius, Path.Direction.CW);
        Path arrow = new Path();
        // Keeps the arrow's base clear of the rounded corners: with an 8px radius and 12px arrow
        // (unscaled), a target at x=10 in a bubble starting at 0 puts the tip at 20.
        int inset = (int) mCornerRadius + mArrowSize;
        if (vertical) {
            int tipX = clamp(origin.centerX(), left + inset, left + width - inset);
            int baseY = direction == ARROW_UP ? top : top + height;
            int tipY = direction == ARROW_UP ? top - mArrowSize : top + height + mArrowSize;
            arrow.moveTo(tipX - mArrowSize, baseY);
            arrow.lineTo(tipX, tipY);
            arrow.lineTo(tipX + mArrowSize, baseY);
        } else {
            int tipY = clamp(origin.centerY(), top + inset, top + height - inset);
            int baseX = direction == ARROW_LEFT ? left : left + width;
            int tipX = direction == ARROW_LEFT ? left - mArrowSize : left + width + mArrowSize;
            arrow.moveTo(baseX, tipY - mArrowSize);
            arrow.lineTo(tipX, tipY);
            arrow.lineTo(baseX, tipY + mArrowSize);
        }
        arrow.close();
        // Merged with the rounded rect so fill and border trace one outline with no seam.
        mBubblePath.op(arrow, Path.Op.UNION);
        invalidate();
    }

    /**
     * Returns min when min is greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
