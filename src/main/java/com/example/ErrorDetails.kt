package com.example

import com.google.gson.annotations.SerializedName

/**
 * Error the import page reports when it closes; usable only with a positive code and a message
 */
data class ErrorDetails(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String
) {
    fun isValid(): Boolean = code > 0 && !message.isNullOrBlank()
}
