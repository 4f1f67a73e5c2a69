/*
 * Gson builds this response through the class-level adapter named below, and getData returns the
 * response object itself.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.JsonAdapter;
import com.alvovan.lib.server.common.GsonModelBaseResponseToContentRowItemDeserializer;

@JsonAdapter(GsonModelBaseResponseToContentRowItemDeserializer.class)
public class ModelBaseResponse extends BaseResponse {

    @Override
    public Object getData() {
        return this;
    }
}
