package it.alvovan.market.interfaces;

/**
 * Interface definition for a callback to be invoked when an item in this
 * RecyclerView has been clicked.
 */
public interface OnRecyclerItemClickListener<T> {

    /**
     * Will be called when the user clicks on one of the items in the RecyclerView
     * @param item the item we clicked on the RecyclerView
     */
    void onClick(T item);
}
