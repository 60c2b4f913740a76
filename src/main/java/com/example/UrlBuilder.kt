package com.example

import java.net.URLEncoder

object UrlBuilder {
    /**
     * Appends key=value, encoded, after the url's "?" or its last parameter
     */
    fun addQuery(url: String, key: String, value: String): String {
        val separator = when {
            url.endsWith("?") || url.endsWith("&") -> ""
            url.contains("?") -> "&"
            else -> "?"
        }
        return url + separator + key + "=" + URLEncoder.encode(value, "UTF-8")
    }
}
