package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The plain envelope {"result": ..., "data": ...} with "data" of any shape.
 */
public class StandardResponse extends BaseResponse {

    @SerializedName("data")
    private Object mData;

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public String toString() {
        return super.toString() + " StandardResponse{mData=" + mData + '}';
    }
}
