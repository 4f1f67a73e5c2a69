/*
 * Sorts raw server response bodies. A body counts as JSON when org.json can parse it as an object
 * or an array; Gson then reads the result and data fields of an object. isRequestFailed treats a
 * body that is empty, not JSON, not an object or without result as failed. isBadToken is the
 * narrower check for result "fail" together with data "bad_token".
 */
package com.alvovan.lib.server.common

import com.google.gson.JsonParser

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Server {
    object Utils {

        @JvmStatic fun isBadToken(data: String): Boolean {
            try {
                if (data.isEmpty())
                    return false
                if (isJSONInvalid(data))//if it's ok it will return false because it won't be invalid
                    return false
                val jsonElement = JsonParser().parse(data)
                if(!jsonElement.isJsonObject)
                    return false
                val jsonOb = jsonElement.asJsonObject
                // {"result":"fail","data":"bad_token"} gives true; {"result":"fail","data":"x"}
                // and {"result":"ok"} reach the false below.
                if (jsonOb.has("result")) {
                    val result = jsonOb.get("result").asString == "fail"
                    if (result && jsonOb.has("data")) {
                        return jsonOb.get("data").asString == "bad_token"
                    }
                }
                return false
            } catch (e: UnsupportedOperationException) {
                return false
            }
        }




        @JvmStatic
        private fun isJSONInvalid(test: String): Boolean {
            try {
                JSONObject(test)
            } catch (ex: JSONException) {
                try {
                    JSONArray(test)
                } catch (ex1: JSONException) {
                    return true
                }

            }
            return false
        }

        /**
         * "" and "[1]" give true, {"data":1} gives true, {"result":"fail"} gives true,
         * {"result":"ok"} gives false.
         */
        @JvmStatic fun isRequestFailed(data: String): Boolean{
            return if (data.isEmpty() || isJSONInvalid(data))
                true
            else if (!JsonParser().parse(data).isJsonObject)
                true
            //it will / should skip the second check if the previous one was true:
            else if (!JsonParser().parse(data).asJsonObject.has("result"))
                true
            else
                JsonParser().parse(data).asJsonObject.get("result").asString == "fail"
        }
    }
}
