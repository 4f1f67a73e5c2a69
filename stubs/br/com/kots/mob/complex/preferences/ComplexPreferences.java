// Stands for the ComplexPreferences library (objects kept as JSON in SharedPreferences): a working
// replacement with the members this project calls, written from its callers.
package br.com.kots.mob.complex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One shared store, set up by initWithContext. Objects are written as Gson JSON strings: the object
 * forms keep only @Expose fields (the game list and the offline results mark theirs; a Game is an
 * Observable), the JSON forms every field (the Account has no marks). The object
 * writes and removals are staged in one editor and reach the store on commit or apply; the typed
 * boolean and integer writes are applied at once.
 */
public class ComplexPreferences {
    private static ComplexPreferences msInstance;
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Gson GSON_ALL_FIELDS = new Gson();
    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    private ComplexPreferences(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
        mEditor = mPreferences.edit();
    }

    public static void initWithContext(Context context, String name, int mode) {
        msInstance = new ComplexPreferences(context, name, mode);
    }

    /** Null until initWithContext has run. */
    public static ComplexPreferences getInstance() {
        return msInstance;
    }

    public void putObject(String key, Object object) {
        mEditor.putString(key, GSON.toJson(object));
    }

    public void putObject(String key, Object object, Type type) {
        mEditor.putString(key, GSON.toJson(object, type));
    }

    public void putJsonObject(String key, Object object, Class<?> type) {
        mEditor.putString(key, GSON_ALL_FIELDS.toJson(object, type));
    }

    public <T> T getObject(String key, Class<T> type) {
        return getObject(key, (Type) type);
    }

    /** Null when nothing is stored under the key. */
    public <T> T getObject(String key, Type type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : GSON.<T>fromJson(json, type);
    }

    public <T> T getJsonObject(String key, Class<T> type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : GSON_ALL_FIELDS.fromJson(json, type);
    }

    public void removeObject(String key) {
        mEditor.remove(key);
    }

    public void commit() {
        mEditor.commit();
    }

    public void apply() {
        mEditor.apply();
    }

    /** The stored text as written, e.g. the JSON of an object put under the key; null if absent. */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /** A missing flag reads as true: the first-time flags read this way are cleared once seen. */
    public boolean getBoolean(String key) {
        return getBoolean(key, true);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInteger(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void putInteger(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
