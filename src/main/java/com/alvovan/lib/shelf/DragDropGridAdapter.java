package com.alvovan.lib.shelf;

import android.view.View;

/**
 * Supplies the cells of a DragDropGrid and takes the moves the user makes by dragging.
 */
public interface DragDropGridAdapter {
    int itemCount();

    /**
     * @param longClickListener to be called by the cell's own long click, to start dragging it
     */
    View view(int position, View.OnLongClickListener longClickListener);

    int rowCount();

    int columnCount();

    /**
     * Whether the cell at index may be dragged, or another cell dropped on its place.
     */
    boolean shouldMoveItemAtIndex(int index);

    /**
     * The cell at oldPosition was dropped at newPosition; the cells between shift by one.
     */
    void setItemPosition(int oldPosition, int newPosition);
}
