/*
 * Fixed list of main tabs, each pairing a position index with the title shown for it; positions
 * run 0 to 4 in declaration order.
 */
package it.alvovan.market.enums;

public enum TabType {
    DISCOVER(0, "Discover"),
    LP(1, "Play"),
    OFFLINE(2, "Create"),
    INSIGHTS(3, "Insights"),
    PROFILE(4, "Profile");

    private final int mPosition;
    private final String mTitle;

    TabType(int position, String title) {
        mPosition = position;
        mTitle = title;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
