/*
 * Holds one album store listing as read from server JSON by Gson: each field is filled from the
 * key named in its @SerializedName and read back through getters that do no checking or
 * conversion. It extends ModelBase, the base type that carries a Gson @JsonAdapter, and nests an
 * Album and an author Profile parsed from the same JSON object.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class AlbumStore extends ModelBase {

    /**
     * There are no setters, so Gson fills these protected fields by reflection and they change
     * only through parsing or subclasses.
     */
    @SerializedName("pk")
    protected long mPk;
    @SerializedName("play_count")
    protected long mPlayCount;
    @SerializedName("likes_count")
    protected int mLikesCount;
    @SerializedName("rank")
    protected int mRank;
    /**
     * The price is a float, so JSON decimals are held in binary floating point rather than as
     * exact amounts.
     */
    @SerializedName("price")
    protected float mPrice;
    @SerializedName("author")
    protected Profile author;
    @SerializedName("apple_product_id")
    protected String mAppleProductId;
    @SerializedName("public")
    protected boolean mPublic;
    @SerializedName("is_free")
    protected boolean mIsFree;
    @SerializedName("album")
    protected Album mAlbum;

    public Album getAlbum() {
        return mAlbum;
    }

    public long getPlayCount() {
        return mPlayCount;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public long getPk() {
        return mPk;
    }

    public float getPrice() {
        return mPrice;
    }

    public String getAppleProductId() {
        return mAppleProductId;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public int getRank() {
        return mRank;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    @Override
    public String toString() {
        // The nested Album is printed by its own toString, and a null album prints as null.
        return "AlbumStore{" +
                "mAlbum=" + mAlbum +
                ", mPlayCount=" + mPlayCount +
                ", mIsFree=" + mIsFree +
                ", mPk=" + mPk +
                ", mPrice=" + mPrice +
                ", mAppleProductId='" + mAppleProductId + '\'' +
                ", mPublic=" + mPublic +
                ", mRank=" + mRank +
                ", mLikesCount=" + mLikesCount +
                '}';
    }
}
