/*
 * Gson envelope of the interaction-init reply; a missing data field yields no meta.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName

internal data class InteractionInitResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: InteractionInitData?
)
