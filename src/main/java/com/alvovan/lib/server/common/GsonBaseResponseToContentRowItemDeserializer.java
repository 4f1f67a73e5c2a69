/*
 * Chooses the concrete BaseResponse by the shape of the top-level "data" field. An array gives a
 * CollectionResponse, decoded by a Gson that routes every ModelBase through
 * GsonBaseToTypeModelDeserializer, so each item becomes the subtype named by its modelName. An
 * object gives a CreationsResponse decoded with default Gson rules. A missing data field, a JSON
 * null or a primitive gives null.
 */
package com.alvovan.lib.server.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.responses.BaseResponse;
import com.alvovan.lib.server.responses.CollectionResponse;
import com.alvovan.lib.server.responses.CreationsResponse;

import java.lang.reflect.Type;

public class GsonBaseResponseToContentRowItemDeserializer implements JsonDeserializer<BaseResponse> {

    @Override
    public BaseResponse deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

        JsonElement dataJsonElement = element.getAsJsonObject().get("data");
        if (dataJsonElement == null) {
            return null;
        }
        Gson gson;
        if (dataJsonElement.isJsonArray()) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(ModelBase.class, new GsonBaseToTypeModelDeserializer())
                    .create();
            // String.valueOf turns the tree back into JSON text, which fromJson then parses again.
            return gson.fromJson(String.valueOf(element), CollectionResponse.class);
        } else if (dataJsonElement.isJsonObject()) {
            gson = new Gson();
            return gson.fromJson(element, CreationsResponse.class);
        }
        return null;
    }
}
