package it.alvovan.market.others;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * That Decoration is used in order to create space in the beginning and the end
 * of each line.
 */
public class SpaceFirstLastLineItemDecoration extends RecyclerView.ItemDecoration {
    int offset;

    public SpaceFirstLastLineItemDecoration(int offset) {
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only position 0 gets left space and only the last item gets right space; a single item
        // gets both. For example, with 10 items these are positions 0 and 9.
        int lastLine = state.getItemCount() - 1;
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            outRect.left = offset;
        }
        if (itemPosition == lastLine) {
            outRect.right = offset;
        }
    }
}
