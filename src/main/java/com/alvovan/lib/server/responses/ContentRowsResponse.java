/*
 * Response whose "data" JSON array Gson maps into a list of ContentRow. getData returns that list
 * as Object, and getContentRows returns the same list typed. Both give null when "data" is absent.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.ContentRow;

import java.util.ArrayList;

public class ContentRowsResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<ContentRow> mContentRows;

    @Override
    public Object getData() {
        return mContentRows;
    }

    public ArrayList<ContentRow> getContentRows() {
        return mContentRows;
    }

    @Override
    public String toString() {
        return super.toString() + " ContentRowsResponse{" +
                "mContentRows=" + mContentRows +
                '}';
    }
}
