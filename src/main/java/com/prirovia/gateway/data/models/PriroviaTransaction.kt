package com.prirovia.gateway.data.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * A transaction as the gateway reports it: a finished one carries either a success payload or an
 * error
 */
data class PriroviaTransaction(
    @SerializedName("transactionId") val transactionId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("intent") val intent: String?,
    @SerializedName("authId") val authId: String?,
    @SerializedName("success") val success: JsonObject?,
    @SerializedName("error") val error: TransactionError?
) {
    data class TransactionError(
        @SerializedName("code") val code: Int,
        @SerializedName("message") val message: String?
    )

    fun isSuccess(): Boolean = success != null

    fun isError(): Boolean = error != null
}
