/*
 * Describes the four tabs of a user screen by position and title, and creates a TabView for a tab
 * from a Context.
 */
package it.alvovan.market.enums;

import android.content.Context;

import com.alvovan.lib.views.TabView;

public enum UserTabType {
    ACTIVITIES(0, "Activites"),
    LIKES(1, "Likes"),
    FOLLOWING(2, "Following"),
    FOLLOWERS(3, "Followers");

    private final int mPosition;
    private final String mTitle;

    UserTabType(int position, String title) {
        mPosition = position;
        mTitle = title;
    }

    /**
     * Linear search over all constants; a position outside 0 to 3 throws IllegalArgumentException
     * rather than returning null.
     */
    public static UserTabType fromPosition(int position) {
        for (UserTabType tab : UserTabType.values()) {
            if (tab.getPosition() == position) {
                return tab;
            }
        }
        throw new IllegalArgumentException();
    }

    public int getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public TabView createCustomView(Context model) {
        return new TabView(model);
    }
}
