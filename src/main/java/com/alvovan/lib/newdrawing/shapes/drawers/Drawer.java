package com.alvovan.lib.newdrawing.shapes.drawers;

import android.view.ViewGroup;

/**
 * What a game view holds for each thing it draws over the page: it adds and removes its own views
 * and raises its spot, top and extra layers when the view re-sorts them.
 */
public interface Drawer {

    void addAllViews(ViewGroup parent);

    void removeAllViews();

    void bringSpotToFront();

    void bringTopToFront();

    void bringAdditionToFront();

    /**
     * Releases listeners and resources once the drawer is taken off its view.
     */
    void finilize();
}
