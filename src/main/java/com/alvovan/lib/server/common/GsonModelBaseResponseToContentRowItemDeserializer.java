/*
 * Chooses the concrete ModelBaseResponse from the type of the top-level "data" field. An array
 * yields a CoursesAlbumsCollectionResponse whose ModelBase items are decoded by modelName through
 * GsonBaseToTypeModelDeserializer. An object yields a CoursesAlbumsResponse decoded with default
 * rules.
 */
package com.alvovan.lib.server.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.responses.CoursesAlbumsCollectionResponse;
import com.alvovan.lib.server.responses.CoursesAlbumsResponse;
import com.alvovan.lib.server.responses.ModelBaseResponse;

import java.lang.reflect.Type;

public class GsonModelBaseResponseToContentRowItemDeserializer implements JsonDeserializer<ModelBaseResponse> {

    @Override
    public ModelBaseResponse deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

        // getAsJsonObject throws IllegalStateException if the root is not an object.
        JsonElement dataJsonElement = element.getAsJsonObject().get("data");
        if (dataJsonElement == null) {
            return null;
        }
        Gson gson;
        if (dataJsonElement.isJsonArray()) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(ModelBase.class, new GsonBaseToTypeModelDeserializer())
                    .create();
            return gson.fromJson(String.valueOf(element), CoursesAlbumsCollectionResponse.class);
        } else if (dataJsonElement.isJsonObject()) {
            gson = new Gson();
            return gson.fromJson(element, CoursesAlbumsResponse.class);
        }
        // Reached when data is JSON null or a primitive: {"data": null} and {"data": 5} both
        // return null.
        return null;
    }
}
