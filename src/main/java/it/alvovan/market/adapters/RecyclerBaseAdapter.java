package it.alvovan.market.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Base of the list adapters: holds the list the fragment fills and counts one row per item.
 */
public abstract class RecyclerBaseAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    protected List<T> items;

    public RecyclerBaseAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
