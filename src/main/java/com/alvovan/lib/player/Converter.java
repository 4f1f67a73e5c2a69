/*
 * Room type converters that store int, boolean and double arrays in one text column as JSON arrays
 * and read them back with Gson. Each pair is meant to round-trip, for example int[]{1, 2} to
 * "[1,2]" and back.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Converter {
    @TypeConverter
    public static int[] toIntArray(String value) {
        // The anonymous TypeToken subclass holds the array type that Gson needs to build the
        // result. The same pattern is used for the boolean and double readers.
        Type listType = new TypeToken<int[]>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromIntArray(int[] strings) {
        Gson gson = new Gson();
        return gson.toJson(strings);
    }

    @TypeConverter
    public static boolean[] toBoolArray(String value) {
        Type listType = new TypeToken<boolean[]>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromBoolArray(boolean[] strings) {
        Gson gson = new Gson();
        return gson.toJson(strings);
    }

    @TypeConverter
    public static double[] toDoubleArray(String value) {
        Type listType = new TypeToken<double[]>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromDoubleArray(double[] strings) {
        Gson gson = new Gson();
        return gson.toJson(strings);
    }

}
