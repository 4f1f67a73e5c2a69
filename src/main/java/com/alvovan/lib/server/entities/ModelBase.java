/*
 * Empty marker base whose Gson @JsonAdapter routes its deserialization through
 * GsonBaseToTypeModelDeserializer.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.JsonAdapter;
import com.alvovan.lib.server.common.GsonBaseToTypeModelDeserializer;

@JsonAdapter(GsonBaseToTypeModelDeserializer.class)
public class ModelBase {
}
