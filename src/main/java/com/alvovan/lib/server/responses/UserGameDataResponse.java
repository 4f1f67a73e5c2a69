package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.UserGameData;

/**
 * Response whose JSON "data" object holds the user's liked/followed flags for one game.
 */
public class UserGameDataResponse extends BaseResponse {

    @SerializedName("data")
    private UserGameData mUserGameData;

    @Override
    public Object getData() {
        return mUserGameData;
    }

    public UserGameData getUserGameData() {
        return mUserGameData;
    }

    @Override
    public String toString() {
        return super.toString() + " UserGameDataResponse{mUserGameData=" + mUserGameData + '}';
    }
}
