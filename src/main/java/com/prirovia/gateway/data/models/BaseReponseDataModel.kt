package com.prirovia.gateway.data.models

import com.google.gson.annotations.SerializedName

/**
 * Envelope of the gateway's answers; data is null when the answer carries none
 */
data class BaseReponseDataModel<T>(
    @SerializedName("data") val data: T?
)
