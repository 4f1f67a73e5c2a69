/*
 * Response whose "data" JSON object Gson maps into a single Creations value. getData returns it as
 * Object, and getCreations returns it typed.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.Creations;

public class CreationsResponse extends BaseResponse {

    @SerializedName("data")
    private Creations creations;

    @Override
    public Object getData() {
        return creations;
    }

    public Creations getCreations() {
        return creations;
    }

    @Override
    public String toString() {
        return super.toString() + " CollectionResponse{" +
                "mAlbumStores=" + creations +
                '}';
    }
}
