/*
 * ModelBaseResponse subtype whose "data" JSON array maps to a list of ModelBase. getData is
 * overridden to return that list instead of the response object, and getAlbumStores returns the
 * same list typed.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.ModelBase;

import java.util.ArrayList;

public class CoursesAlbumsCollectionResponse extends ModelBaseResponse {

    @SerializedName("data")
    private ArrayList<ModelBase> mAlbumStores;

    @Override
    public Object getData() {
        return mAlbumStores;
    }

    public ArrayList<ModelBase> getAlbumStores() {
        return mAlbumStores;
    }

    @Override
    public String toString() {
        return super.toString() + " CollectionResponse{" +
                "mAlbumStores=" + mAlbumStores +
                '}';
    }
}
