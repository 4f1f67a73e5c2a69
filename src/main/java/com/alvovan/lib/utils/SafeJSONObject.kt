package com.alvovan.lib.utils

import org.json.JSONObject

/**
 * The int under [key], or null when the key is missing, null or not a number.
 */
fun JSONObject.getInteger(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key)
    return if (value is Number) value.toInt() else value.toString().toIntOrNull()
}
