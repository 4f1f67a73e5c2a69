package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the Gson response envelopes {"result": ..., "data": ...}: each subclass maps "data" to its
 * own type and returns it from getData().
 */
public abstract class BaseResponse {

    @SerializedName("result")
    protected String mResult;

    public String getResult() {
        return mResult;
    }

    public abstract Object getData();

    @Override
    public String toString() {
        return "BaseResponse{" +
                "mResult='" + mResult + '\'' +
                '}';
    }
}
