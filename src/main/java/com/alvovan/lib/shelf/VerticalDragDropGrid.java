/*
 * Lays adapter cells out in rows of column-wide cells, each three quarters as tall as wide, inside
 * a ScrollView, and lets the user reorder them by dragging. A long click, which the adapter wires
 * to the inner grid, marks a cell as dragged. From then on the grid takes every touch: it moves
 * the cell with the finger, reorders its own child list as the cell passes other slots, and
 * scrolls near the edges. On release it restores the cell and tells the adapter about the move
 * once. Setting an adapter rebuilds the inner grid, which reads the outer adapter and click
 * listener.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertically scrolling grid whose cells (from a DragDropGridAdapter) are reordered by long-pressing and dragging.
 * Subclasses put the grid into their own container (addGridToContainer), which is this ScrollView's only child.
 */
public abstract class VerticalDragDropGrid extends ScrollView {

    /**
     * The lifted look of the dragged cell; drop resets the scale to 1.
     */
    private static final float DRAG_SCALE = 1.1f;

    /**
     * Replaced on every rebuild, so a reference kept to an earlier grid goes stale.
     */
    protected DragDropGrid grid;
    private DragDropGridAdapter mAdapter;
    private View.OnClickListener mClickListener;
    /**
     * Stays 0 until the first measure, so until then the grid is only as tall as its rows.
     */
    private int mVisibleHeight;

    public VerticalDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public VerticalDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public VerticalDragDropGrid(Context context) {
        super(context);
        setup();
    }

    /**
     * Each constructor calls this before any adapter is set, so the grid made here has no cells.
     */
    protected void setup() {
        grid = new DragDropGrid(getContext());
        addGridToContainer();
    }

    /** Adds grid to the view hierarchy under this ScrollView. */
    protected abstract void addGridToContainer();

    public void setAdapter(DragDropGridAdapter adapter) {
        mAdapter = adapter;
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
        // Only the current grid's cells get the listener here; a rebuilt grid reapplies it in its
        // constructor.
        grid.setClickListenerOnCells();
    }

    /** Rebuilds the grid from the adapter; the container is dropped and must be added again by the subclass. */
    public void notifyDataSetChanged() {
        // A ScrollView takes a single child, so the old container must go before the new one is
        // added.
        removeAllViews();
        grid = new DragDropGrid(getContext());
        addGridToContainer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mVisibleHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The least height of the grid: it fills the visible part of this view. */
    public int getHeightForGrid() {
        return mVisibleHeight;
    }

    public class DragDropGrid extends FrameLayout implements View.OnLongClickListener {

        /**
         * The order of this list is the display order. It is kept apart from the FrameLayout child
         * order, which bringToFront changes.
         */
        private final List<View> mChildren = new ArrayList<View>();
        private int mCellWidth;
        private int mCellHeight;
        private View mDragged;
        private int mDragFrom;
        private float mTouchOffsetX;
        private float mTouchOffsetY;
        private float mLastX;
        private float mLastY;

        public DragDropGrid(Context context) {
            super(context);
            // Lets the scaled-up dragged cell draw past its slot and past the grid's bounds.
            setClipChildren(false);
            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.itemCount(); i++) {
                    // The grid itself is the long-click listener that starts a drag.
                    View cell = mAdapter.view(i, this);
                    mChildren.add(cell);
                    addView(cell);
                }
                setClickListenerOnCells();
            }
        }

        public List<View> getChildren() {
            return mChildren;
        }

        void setClickListenerOnCells() {
            for (View cell : mChildren) {
                cell.setOnClickListener(mClickListener);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Without an adapter, one column and no rows keep the width division from dividing by
            // zero.
            int columns = mAdapter == null ? 1 : mAdapter.columnCount();
            int rows = mAdapter == null ? 0 : mAdapter.rowCount();
            mCellWidth = width / columns;
            // Example: width 1080 with 3 columns gives 360 by 270 cells.
            mCellHeight = mCellWidth * 3 / 4;
            for (View cell : mChildren) {
                cell.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
            }
            // Example: 2 rows of 270 under a 1200 px viewport give 1200, so the empty area still
            // fills the view.
            setMeasuredDimension(width, Math.max(rows * mCellHeight, getHeightForGrid()));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < mChildren.size(); i++) {
                int x = cellLeft(i);
                int y = cellTop(i);
                mChildren.get(i).layout(x, y, x + mCellWidth, y + mCellHeight);
            }
        }

        private int cellLeft(int index) {
            // Example: index 7 with 3 columns lands in column 1, row 2.
            return (index % mAdapter.columnCount()) * mCellWidth;
        }

        private int cellTop(int index) {
            return (index / mAdapter.columnCount()) * mCellHeight;
        }

        /** Long press on a cell: start dragging it. */
        @Override
        public boolean onLongClick(View cell) {
            int index = mChildren.indexOf(cell);
            // Refused while the outer view is disabled, for a cell not in the list, or when the
            // adapter pins that index.
            if (!VerticalDragDropGrid.this.isEnabled() || index < 0 || !mAdapter.shouldMoveItemAtIndex(index)) {
                return false;
            }
            mDragged = cell;
            mDragFrom = index;
            // onLongClick has no event, so the finger's offset inside the cell comes from the
            // coordinates the touch methods last recorded.
            mTouchOffsetX = mLastX - cell.getLeft();
            mTouchOffsetY = mLastY - cell.getTop();
            cell.bringToFront();
            cell.setScaleX(DRAG_SCALE);
            cell.setScaleY(DRAG_SCALE);
            // Keeps the ScrollView from taking the gesture as a scroll while dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            mLastX = event.getX();
            mLastY = event.getY();
            int action = event.getActionMasked();
            if (mDragged != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                drop();
                return true;
            }
            // While a drag is on, the grid takes every event from its cells.
            return mDragged != null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mLastX = event.getX();
            mLastY = event.getY();
            if (mDragged == null) {
                return super.onTouchEvent(event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    moveDragged(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    drop();
                    break;
            }
            return true;
        }

        private void moveDragged(MotionEvent event) {
            // The column is clamped to the grid. Example: x 500, y 600 with 360 by 270 cells and 3
            // columns gives column 1, row 2, target 7, capped at the last index.
            int column = Math.min(Math.max((int) (mLastX / mCellWidth), 0), mAdapter.columnCount() - 1);
            int target = Math.min((int) (mLastY / mCellHeight) * mAdapter.columnCount() + column, mChildren.size() - 1);
            int current = mChildren.indexOf(mDragged);
            // A negative target, from a finger above the grid, or a pinned target leaves the order
            // as it is.
            if (target >= 0 && target != current && mAdapter.shouldMoveItemAtIndex(target)) {
                // Remove then insert shifts the cells in between by one slot; the relayout moves
                // them.
                mChildren.remove(current);
                mChildren.add(target, mDragged);
                requestLayout();
                current = target;
            }
            // The offset is measured from the cell's current slot, so the cell stays under the
            // finger while its slot changes.
            mDragged.setTranslationX(mLastX - mTouchOffsetX - cellLeft(current));
            mDragged.setTranslationY(mLastY - mTouchOffsetY - cellTop(current));
            scrollNearEdges(event.getRawY());
        }

        private void scrollNearEdges(float rawY) {
            int[] location = new int[2];
            VerticalDragDropGrid.this.getLocationOnScreen(location);
            float y = rawY - location[1];
            // Example: 270 px cells give a 90 px edge zone and a 22 px scroll per move event.
            int edge = mCellHeight / 3;
            if (y < edge) {
                VerticalDragDropGrid.this.scrollBy(0, -edge / 4);
            } else if (y > VerticalDragDropGrid.this.getHeight() - edge) {
                VerticalDragDropGrid.this.scrollBy(0, edge / 4);
            }
        }

        private void drop() {
            // Read before the state is cleared. The adapter hears the original and final index
            // once per drag, and only when they differ.
            int to = mChildren.indexOf(mDragged);
            mDragged.setTranslationX(0);
            mDragged.setTranslationY(0);
            mDragged.setScaleX(1f);
            mDragged.setScaleY(1f);
            mDragged = null;
            getParent().requestDisallowInterceptTouchEvent(false);
            requestLayout();
            if (to != mDragFrom) {
                mAdapter.setItemPosition(mDragFrom, to);
            }
        }
    }
}
