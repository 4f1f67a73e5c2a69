/*
 * Base for fragments that show a list of items in a RecyclerView. Subclasses supply items and
 * adapter, and may replace the default layout in LAYOUT, which must contain a RecyclerView with id
 * items_container. The scroll state is saved in onPause and reapplied by the next addItems call,
 * so a list refilled after returning keeps its position.
 */
package it.alvovan.market.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.alvovan.market.R;

import java.util.List;

public abstract class ListBaseFragment<A extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>, T> extends MarketCompatFragment {

    protected List<T> items;
    protected A adapter;
    protected RecyclerView recyclerView;
    @LayoutRes
    protected int LAYOUT;

    {
        LAYOUT = R.layout.fragment_discover_grid_container;
    }

    private static final String KEY_RECYCLER_STATE = "my_recycler_state";


    protected Bundle mBundleRecyclerViewState;

    @Override
    public void onPause() {
        super.onPause();

        // save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // The RecyclerView must have a layout manager by now, since its state is read without a
        // check.
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LAYOUT, container, false);
        recyclerView = root.findViewById(R.id.items_container);
        recyclerView.setAdapter(adapter);
        return root;
    }

    public void clearItems() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Null or empty input adds nothing, yet any saved scroll state is still restored. The state is
     * cleared after one use, so later pages do not jump back.
     */
    public void addItems(List<T> items) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            adapter.notifyDataSetChanged();
        }

        if (mBundleRecyclerViewState != null) {
            // restore RecyclerView state
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            mBundleRecyclerViewState = null;
        }
    }
}
