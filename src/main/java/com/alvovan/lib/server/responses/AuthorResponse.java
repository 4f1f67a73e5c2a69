package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.User;

/**
 * The album description ("community/api/album/?album_store_id=..."), read only down to the album's
 * author: data.album.fields.author.
 */
public class AuthorResponse extends BaseResponse {

    @SerializedName("data")
    private Data mData;

    @Override
    public Object getData() {
        return mData;
    }

    /**
     * Returns null when the response has no album author.
     */
    public User getAuthor() {
        if (mData == null || mData.mAlbum == null || mData.mAlbum.mFields == null) {
            return null;
        }
        return mData.mAlbum.mFields.mAuthor;
    }

    static class Data {
        @SerializedName("album")
        Album mAlbum;
    }

    static class Album {
        @SerializedName("fields")
        Fields mFields;
    }

    static class Fields {
        @SerializedName("author")
        User mAuthor;
    }

    @Override
    public String toString() {
        return super.toString() + " AuthorResponse{author=" + getAuthor() + '}';
    }
}
