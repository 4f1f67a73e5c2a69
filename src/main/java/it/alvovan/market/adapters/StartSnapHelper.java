/*
 * Snaps a LinearLayoutManager list so that an item's leading edge lines up with the list's start
 * padding, rather than PagerSnapHelper's centering, and stops snapping once the last item is fully
 * visible. findSnapView picks the target item and calculateDistanceToFinalSnap turns it into a
 * scroll offset. Other layout managers fall back to PagerSnapHelper.
 */
package it.alvovan.market.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * It snaps automatically to the first element
 */
public class StartSnapHelper extends PagerSnapHelper {

    /**
     * Created on first use and reused afterwards, so each stays bound to the layout manager it was
     * first made for.
     */
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager,
                                              @NonNull View targetView) {
        // Offsets are x then y, and an axis the layout can't scroll gets 0. For example, a child
        // whose decorated start is at 40 px, with 16 px of start padding, gives 24, which scrolls
        // it flush with the padding.
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }

        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // A linear list that scrolls horizontally uses the horizontal helper; any other linear
        // list uses the vertical one.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return getStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        } else {
            return super.findSnapView(layoutManager);
        }
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private View getStartView(RecyclerView.LayoutManager layoutManager,
                              OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();

            // Returning null means no snap, so the list can rest at its end instead of being
            // pulled back to align the first item.
            boolean isLastItemVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition() ==
                    layoutManager.getItemCount() - 1;

            // Stop scrolling when in last position
            if (firstPosition == RecyclerView.NO_POSITION || isLastItemVisible)
                return null;

            View firstView = layoutManager.findViewByPosition(firstPosition);

            // Keeps the first visible item if at least half of it still shows. For a 200 px item
            // whose decorated end is at 120, 120 ≥ 100, so it snaps back to that item; at 80 it
            // snaps forward to the next position.
            if (helper.getDecoratedEnd(firstView) >= helper.getDecoratedMeasurement(firstView) / 2
                    && helper.getDecoratedEnd(firstView) > 0) {
                return firstView;
            } else {
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1)
                    return null;
                return layoutManager.findViewByPosition(firstPosition + 1);
            }
        } else {
            return super.findSnapView(layoutManager);
        }
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(
            RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
