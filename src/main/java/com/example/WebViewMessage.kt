package com.example

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

/**
 * A message from the import page: {"type": ..., "errorDetails": {"code": ..., "message": ...}}
 */
class WebViewMessage(
    @SerializedName("type") val type: String?,
    @SerializedName("errorDetails") val errorDetails: ErrorDetails?
) {
    /**
     * The import's closing message starts polling; other messages are not acted on
     */
    fun handle(webViewComponent: WebViewComponent): Any? {
        return if (type == MF_IMPORT_CLOSED) {
            webViewComponent.pollingStarter.startPolling(errorDetails)
        } else {
            null
        }
    }

    companion object {
        const val MF_IMPORT_CLOSED = "MF_IMPORT_CLOSED"

        /**
         * Null for a message that is not JSON
         */
        fun parse(message: String): WebViewMessage? {
            return try {
                Gson().fromJson(message, WebViewMessage::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
