/*
 * Holds two reusable Gson TypeAdapters, to be registered on a GsonBuilder for fields whose JSON
 * type varies. booleanAsIntAdapter reads a Boolean from a boolean, a number or a string and writes
 * a plain JSON boolean. coverTypeAsNumberTypeAdapter reads a CoverTypeEnum from a number or a
 * string through CoverTypeEnum.fromString and writes its toString text.
 */
package com.alvovan.lib.server.common;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.alvovan.lib.enums.CoverTypeEnum;

import java.io.IOException;

public class GsonTypeAdapters {
    public static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // Writes true or false, not 1 or 0.
                out.value(value);
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any nonzero value is true: 0 gives false, while 5 and -1 give true; nextInt
                    // throws NumberFormatException for 1.5 or for values outside the int range.
                    return in.nextInt() != 0;
                case STRING:
                    // parseBoolean is true only for "true" in any letter case, so "1" and "yes"
                    // give false.
                    return Boolean.parseBoolean(in.nextString());
                default:
                    // Arrays and objects reach here and throw.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };

    public static final TypeAdapter<CoverTypeEnum> coverTypeAsNumberTypeAdapter = new TypeAdapter<CoverTypeEnum>() {
        @Override
        public void write(JsonWriter out, CoverTypeEnum value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString());
            }
        }

        @Override
        public CoverTypeEnum read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // A number such as 3 becomes the text "3" first, so numeric and string forms
                    // both go through the same fromString lookup.
                    return CoverTypeEnum.fromString(String.valueOf(in.nextInt()));
                case STRING:
                    return CoverTypeEnum.fromString(in.nextString());
                default:
                    throw new IllegalStateException("Expected String or NUMBER but was " + peek);
            }
        }
    };
}
