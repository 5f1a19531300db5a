/*
 * Long-pressing a row while dragging is enabled snapshots it into a bitmap; onInterceptTouchEvent
 * then claims the gesture. onTouchEvent moves the bitmap with the finger and walks mDragPosition
 * one index at a time toward the row under it. The list never reorders its adapter itself. The row
 * at mDragPosition is hidden after every layout, so it shows as a gap where the floating copy
 * belongs. Release or cancel frees the bitmap, ends the list's own touch handling and reports the
 * start and end positions.
 */
package com.alvovan.lib.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by long-pressing a row and moving it, while dragging is enabled.
 * While the row floats, each step over a neighbour is reported to the DragListener (the listener moves the data),
 * the release to the DropListener; removeItem asks the RemoveListener to remove a row.
 */
public class DragSortListView extends ListView {

    public interface DragListener {
        /**
         * from and to always differ by one; a longer move is reported as several steps.
         */
        void drag(int from, int to);
    }

    public interface DropListener {
        /**
         * from is where the drag began and to where it ended; they are equal when the row was
         * dropped in place.
         */
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private boolean mDragEnabled = true;

    /**
     * Alpha 200 of 255 lets the rows beneath show through the floating copy.
     */
    private final Paint mFloatPaint = new Paint();
    /**
     * Non-null exactly while a drag is under way; the touch methods test it to tell drag mode.
     */
    private Bitmap mFloatBitmap;
    private int mFloatTop;
    /**
     * For example, row top 300 and finger 340 give 40; a finger at 500 then draws the copy's top
     * at 460, so it does not jump.
     */
    private int mTouchOffsetY;
    /**
     * Taken from every event in both touch methods, because startDrag runs from a long-click
     * callback that has no event.
     */
    private int mLastY;
    private int mDragFrom = INVALID_POSITION;
    private int mDragPosition = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFloatPaint.setAlpha(200);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While disabled, the long press is not consumed and no drag starts.
                return mDragEnabled && startDrag(position, view);
            }
        });
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    /** Asks the RemoveListener to remove the row at which. */
    public void removeItem(int which) {
        if (mRemoveListener != null) {
            mRemoveListener.remove(which);
        }
    }

    private boolean startDrag(int position, View row) {
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The row is drawn once, so the floating copy does not change during the drag.
        row.draw(new Canvas(mFloatBitmap));
        mTouchOffsetY = mLastY - row.getTop();
        mFloatTop = row.getTop();
        mDragFrom = position;
        mDragPosition = position;
        // Hides the picked row at once, without waiting for the next layout.
        hideDraggedRow();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mLastY = (int) event.getY();
        // During a drag, events are intercepted so children never get them and all come to
        // onTouchEvent.
        return mFloatBitmap != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mLastY = (int) event.getY();
        if (mFloatBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mFloatTop = mLastY - mTouchOffsetY;
                // The row under the middle of the list at the finger's height; over a gap or
                // outside the rows this is INVALID_POSITION and moveTo does nothing.
                moveTo(pointToPosition(getWidth() / 2, mLastY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag(event);
                break;
        }
        return true;
    }

    /** Moves the dragged row step by step to target, each step reported to the DragListener. */
    private void moveTo(int target) {
        if (target == INVALID_POSITION || target == mDragPosition) {
            return;
        }
        while (mDragPosition != target) {
            // For example, from 2 to 5 reports drag(2,3), drag(3,4) and drag(4,5).
            int next = mDragPosition < target ? mDragPosition + 1 : mDragPosition - 1;
            if (mDragListener != null) {
                mDragListener.drag(mDragPosition, next);
            }
            mDragPosition = next;
        }
        invalidateViews();
    }

    private void stopDrag(MotionEvent event) {
        mFloatBitmap.recycle();
        mFloatBitmap = null;
        // A cancelling copy of the event resets the ListView's own handling of the gesture it saw
        // before the drag began.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        // Copied before the reset, so every row shows again and the listener still gets the pair.
        int from = mDragFrom;
        int to = mDragPosition;
        mDragFrom = INVALID_POSITION;
        mDragPosition = INVALID_POSITION;
        hideDraggedRow();
        if (mDropListener != null) {
            mDropListener.drop(from, to);
        }
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Layout may rebind or reuse row views, so visibility is applied again by position.
        hideDraggedRow();
    }

    /** The row under the floating copy is left blank; all others are shown. */
    private void hideDraggedRow() {
        for (int i = 0; i < getChildCount(); i++) {
            // Child i shows adapter position first visible plus i; with first visible 10 and
            // mDragPosition 12, child 2 is hidden.
            getChildAt(i).setAlpha(getFirstVisiblePosition() + i == mDragPosition ? 0f : 1f);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            // Drawn after the children, at the left edge, so the copy lies over every row.
            canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
        }
    }
}
