package com.alvovan.lib.shelf;

import android.view.View;

/**
 * Supplies the cells of a VerticalDragDropGrid and is told when the user moves one.
 */
public interface DragDropGridAdapter {

    int itemCount();

    /** The cell at index; its long click must call listener.onLongClick(cell) to start dragging it. */
    View view(int index, View.OnLongClickListener listener);

    int rowCount();

    int columnCount();

    /** The item at oldPosition was dropped at newPosition (the items between shift by one). */
    void setItemPosition(int oldPosition, int newPosition);

    boolean shouldMoveItemAtIndex(int index);
}
