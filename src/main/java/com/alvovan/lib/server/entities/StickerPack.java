/*
 * Gson maps one element of the sticker pack list into this object by the SerializedName keys;
 * getStickerList hands out the parsed list itself, so changes to it show in the pack.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A sticker pack of the artist: free, or sold under its product id.
 */
public class StickerPack {

    @SerializedName("pk")
    private int mPk;
    @SerializedName("thumbnail")
    private String mThumbnail;
    /**
     * A missing key leaves this null.
     */
    @SerializedName("apple_product_id")
    private String mAppleProductId;
    /**
     * A missing is_free key reads as false.
     */
    @SerializedName("is_free")
    private boolean mIsFree;
    @SerializedName("stickers")
    private ArrayList<Sticker> mStickerList;

    public int getPk() {
        return mPk;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getAppleProductId() {
        return mAppleProductId;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public ArrayList<Sticker> getStickerList() {
        return mStickerList;
    }
}
