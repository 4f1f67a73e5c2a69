/*
 * Holds a content category parsed by Gson from server JSON, including its list of Subcategory
 * entries. Identity is by id alone: equals and hashCode both read only getId, so two Category
 * objects with the same id but different titles or subcategories count as equal in sets and maps.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category {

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
    @SerializedName("subcategories")
    private ArrayList<Subcategory> mSubcategories;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public int getAlbumsCount() {
        return mAlbumsCount;
    }

    public void setAlbumsCount(int albumsCount) {
        mAlbumsCount = albumsCount;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public void setDefault(boolean aDefault) {
        mDefault = aDefault;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public ArrayList<Subcategory> getSubcategories() {
        return mSubcategories;
    }

    public void setSubcategories(ArrayList<Subcategory> subcategories) {
        mSubcategories = subcategories;
    }

    @Override
    public String toString() {
        // The text is built by hand so the subcategory list can be printed with commas only
        // between entries; a null list and an empty list both print as Subcategories[].
        StringBuilder sb = new StringBuilder();
        sb.append("Category{");
        sb.append("mId=").append(mId);
        sb.append(", mTitle=").append(mTitle);
        sb.append(", mAlbumsCount=").append(mAlbumsCount);
        sb.append(", mSelectable=").append(mSelectable ? "true" : "false");
        sb.append(", mDefault=").append(mDefault ? "true" : "false");
        sb.append(", Subcategories[");
        if (mSubcategories != null && !mSubcategories.isEmpty()) {
            for (int i = 0; i < mSubcategories.size(); i++) {
                sb.append(mSubcategories.get(i));
                // The separator is skipped after the last entry, so three subcategories A, B and C
                // print as A, B, C with no trailing comma.
                if (i != mSubcategories.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");
        sb.append("}");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Subclasses of Category also pass the instanceof check, so they too compare by id only.
        return obj != null && obj instanceof Category && getId() == ((Category) obj).getId();
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which stays consistent with equals because both read only the
        // id.
        return getId();
    }
}
