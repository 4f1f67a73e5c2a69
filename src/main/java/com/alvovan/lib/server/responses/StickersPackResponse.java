/*
 * Gson fills the list from the envelope's "data" array; getData and getStickerPackList return that
 * same list, the second typed so callers need no cast.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

/**
 * Response whose JSON "data" array is read as a list of StickerPack.
 */
public class StickersPackResponse extends BaseResponse {

    /**
     * Null when the response carries no "data".
     */
    @SerializedName("data")
    private ArrayList<StickerPack> mStickerPackList;

    @Override
    public Object getData() {
        return mStickerPackList;
    }

    public ArrayList<StickerPack> getStickerPackList() {
        return mStickerPackList;
    }

    @Override
    public String toString() {
        return super.toString() + " StickersPackResponse{mStickerPackList=" + mStickerPackList + '}';
    }
}
