/*
 * Response whose "data" JSON array Gson maps into a list of ModelBase. getData returns that list
 * as Object, and getModelBaseList returns the same list typed. Both give null when the JSON has no
 * "data" key.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.ModelBase;

import java.util.ArrayList;

public class BaseModelResponse extends BaseResponse  {

    @SerializedName("data")
    private ArrayList<ModelBase> mModelBaseList;

    @Override
    public Object getData() {
        return mModelBaseList;
    }

    public ArrayList<ModelBase> getModelBaseList() {
        return mModelBaseList;
    }

    @Override
    public String toString() {
        return super.toString() + " CollectionResponse{" +
                "mAlbumStores=" + mModelBaseList +
                '}';
    }
}
