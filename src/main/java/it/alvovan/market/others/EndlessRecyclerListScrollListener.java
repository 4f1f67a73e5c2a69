/*
 * Scroll listener for a RecyclerView that asks subclasses to load more data as the user nears the
 * end of the list. On every scroll event it reads the last visible adapter position from the
 * layout manager in use and compares it with the item count. It calls onLoadMoreItems on each
 * event that meets the threshold, not just once.
 */
package it.alvovan.market.others;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerListScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position before loading more.
    private int visibleThreshold;

    public EndlessRecyclerListScrollListener() {
        this(5);
    }

    public EndlessRecyclerListScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        int totalItemCount = layoutManager.getItemCount();
        // Stays 0 for any other layout manager, so loading then triggers only while the list holds
        // fewer items than the threshold.
        int lastVisibleItem = 0;

        // Staggered grids report one last position per span, so the largest one is used.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItem = getLastVisibleItem(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // With threshold 5 and 20 items, last position 15 gives 20 > 20, so nothing loads; last
        // position 16 gives 21 > 20, so loading starts.
        if (lastVisibleItem + visibleThreshold > totalItemCount) {
            onLoadMoreItems();
        }

    }

    /**
     * Returns the largest position in the array, or 0 if it is empty.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Here you'd load your next data batch!
     */
    public abstract void onLoadMoreItems();
}
