/*
 * Maps grid cell kinds to RecyclerView view-type ids. fromId returns EMPTY_SCREEN for any id other
 * than 0 or 1.
 */
package com.alvovan.lib.views.gamegrid;

public enum GridViewType {
    CREATE(0), GAME(1), EMPTY_SCREEN(2);

    public final int id;

    GridViewType(int id) {
        this.id = id;
    }

    public static GridViewType fromId(int id) {
        switch (id) {
            case 0:
                return CREATE;
            case 1:
                return GAME;
            default:
                return EMPTY_SCREEN;
        }
    }
}
