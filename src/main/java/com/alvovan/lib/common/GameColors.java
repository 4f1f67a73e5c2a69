/*
 * Holds two int colors, a primary and a background, set in the constructor and replaceable later
 * through the setters; the values are stored as given, with no checks or conversion.
 */
package com.alvovan.lib.common;

public class GameColors {
    private int mPrimaryColor;
    private int mBackgroundColor;

    public GameColors(int primaryColor, int backgroundColor){
        mPrimaryColor = primaryColor;
        mBackgroundColor = backgroundColor;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }
}
