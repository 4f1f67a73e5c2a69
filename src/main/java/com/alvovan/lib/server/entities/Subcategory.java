/*
 * Holds one subcategory parsed by Gson from server JSON inside a Category's list, with a getter
 * and setter per field. Its toString is what Category's toString appends for each entry.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike Category, this class does not override equals or hashCode, so two instances with the same
 * id are distinct in sets and maps.
 */
public class Subcategory {

    @SerializedName("id")
    private int mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("albums_count")
    private int mAlbumsCount;
    @SerializedName("selectable")
    private boolean mSelectable;
    @SerializedName("default")
    private boolean mDefault;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getAlbumsCount() {
        return mAlbumsCount;
    }

    public void setAlbumsCount(int albumsCount) {
        mAlbumsCount = albumsCount;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public void setDefault(boolean aDefault) {
        mDefault = aDefault;
    }

    @Override
    public String toString() {
        return "Subcategory{" +
                "mId=" + mId +
                ", mTitle=" + mTitle +
                ", mAlbumsCount=" + mAlbumsCount +
                ", mSelectable=" + (mSelectable ? "true" : "false") +
                ", mDefault=" + (mDefault ? "true" : "false");
    }
}
