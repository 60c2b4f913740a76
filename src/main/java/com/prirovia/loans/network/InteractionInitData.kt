/*
 * Gson model of the interaction-init payload, convertible into InteractionMeta.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName
import com.prirovia.loans.core.internal.InteractionMeta

internal open class InteractionInitData(
    @SerializedName("lenderName") val lenderName: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("intent") val intent: String?,
    @SerializedName("openPlatform") val openPlatform: Boolean?,
) {
    fun extractInteractionMeta(): InteractionMeta? {
        // Null if lenderName or intent is missing or url is null or empty; a missing openPlatform
        // defaults to true.
        return if (lenderName == null || url.isNullOrEmpty() || intent == null) null
        else InteractionMeta(lenderName, url, intent, openPlatform ?: true)
    }
}
