/*
 * Reads a JSON flag stored either as an integer or as a boolean: integer 1 is true and any other
 * integer is false. A missing key throws from object.get.
 */
package com.alvovan.lib.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static boolean getBoolean(JSONObject object, String key) throws JSONException {
        Object obj = object.get(key);
        if (obj instanceof Integer) {
            return (Integer) obj == 1;
        } else {
            return object.getBoolean(key);
        }
    }
}
