/*
 * Null-tolerant lookups on org.json objects: a missing key gives null instead of throwing.
 */
package com.example

import org.json.JSONObject

object JsonUtils {
    fun getValue(json: JSONObject, key: String): Any? = json.opt(key)

    fun getJsonObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}
