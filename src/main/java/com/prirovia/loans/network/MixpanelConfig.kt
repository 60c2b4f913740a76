/*
 * Gson-decoded project key and gateway names; either is null when missing from the JSON.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName

internal data class MixpanelConfig(
    @SerializedName("projectKey") val projectKey: String?,
    @SerializedName("gateways") val gateways: List<String>?
)
