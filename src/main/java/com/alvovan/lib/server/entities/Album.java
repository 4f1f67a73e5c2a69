package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The album of an AlbumStore, as the server sends it: its key and its fields.
 */
public class Album {

    @SerializedName("pk")
    private long mPk;
    @SerializedName("fields")
    private AlbumFields mFields;

    public long getPk() {
        return mPk;
    }

    public AlbumFields getFields() {
        return mFields;
    }

    @Override
    public String toString() {
        return "Album{" +
                "mPk=" + mPk +
                ", mFields=" + mFields +
                '}';
    }
}
