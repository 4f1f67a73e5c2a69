/*
 * Decodes one ModelBase item into the subclass named by its string "modelName" field: Course,
 * AssignAlbum or AlbumStore. Any other name returns null, so a collection decoded through this
 * deserializer can hold null entries.
 */
package com.alvovan.lib.server.common;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvovan.lib.server.entities.AlbumStore;
import com.alvovan.lib.server.entities.AssignAlbum;
import com.alvovan.lib.server.entities.Course;
import com.alvovan.lib.server.entities.ModelBase;

import java.lang.reflect.Type;

public class GsonBaseToTypeModelDeserializer implements JsonDeserializer<ModelBase> {

    @Override
    public ModelBase deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

        ModelBase modelBase;
        Gson gson;
        // The element must be a JSON object with a primitive modelName; if the field is absent,
        // get returns null and getAsString throws NullPointerException.
        String modelType = element.getAsJsonObject().get("modelName").getAsString();
        switch (modelType) {
            case "Course":
                // A plain Gson has none of the registered adapters, so fields inside the chosen
                // subclass are decoded by default rules only.
                gson = new Gson();
                modelBase = gson.fromJson(element, Course.class);
                break;
            case "AssignAlbum":
                gson = new Gson();
                modelBase = gson.fromJson(element, AssignAlbum.class);
                break;
            case "AlbumStore":
                gson = new Gson();
                modelBase = gson.fromJson(element, AlbumStore.class);
                break;
            default:
                modelBase = null;
                break;
        }
        return modelBase;
    }
}
