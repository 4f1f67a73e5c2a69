package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One sticker of a pack; its type is one of ServerParams.STICKER_SPRITE, STICKER_BACKGROUND and
 * STICKER_FOREGROUND.
 */
public class Sticker {

    @SerializedName("id")
    private int mId;
    @SerializedName("type")
    private int mType;
    @SerializedName("sprite")
    private String mSprite;
    @SerializedName("thumbnail")
    private String mThumbnail;

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getSprite() {
        return mSprite;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
