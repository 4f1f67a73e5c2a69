package it.alvovan.market.interfaces;

/**
 * Interface definition for a callback to be invoked when an item in this
 * RecyclerView has been clicked.
 **/
public interface OnRecyclerItemWithIdClickListener {

    /**
     * Will be called when the user clicks on one of the items in the RecyclerView
     * @param id the id of the item we clicked inside the RecyclerView
     */
    void onClick(int id);
}
