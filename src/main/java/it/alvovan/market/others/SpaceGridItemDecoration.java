/*
 * Item decoration that pads each grid item with the vertical offset on top and bottom and the
 * horizontal offset on left and right. Adjacent items are therefore separated by twice each
 * offset.
 */
package it.alvovan.market.others;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A DecorationItem used in order to create Inner Space between items inside a GridView.
 */
public class SpaceGridItemDecoration extends RecyclerView.ItemDecoration {
    int verticalOffset;
    int horizontalOffset;
    int numColumns;

    public SpaceGridItemDecoration(int verticalOffset, int horizontalOffset, int numColumns) {
        this.verticalOffset = verticalOffset;
        this.horizontalOffset = horizontalOffset;
        this.numColumns = numColumns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = outRect.right = outRect.top = outRect.bottom = verticalOffset;
        // Overwrites the sides set just above, so (8, 12) yields 12 on left and right and 8 on top
        // and bottom.
        outRect.left = outRect.right = horizontalOffset;
    }
}
