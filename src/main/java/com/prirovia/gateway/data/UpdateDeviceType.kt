package com.prirovia.gateway.data

import com.google.gson.annotations.SerializedName

data class UpdateDeviceType(
    @SerializedName("deviceType") val deviceType: String
)

/**
 * Body of the call that records on which device type a transaction runs
 */
data class UpdateDeviceTypeBody(
    @SerializedName("transactionId") val transactionId: String,
    @SerializedName("updateDeviceType") val updateDeviceType: UpdateDeviceType
)
