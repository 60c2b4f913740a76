/*
 * Gson envelope of the interaction-status reply; code 200 is the only success.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName

data class InteractionStatusResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Any?
) {
    fun isSuccess(): Boolean = code == 200
}
