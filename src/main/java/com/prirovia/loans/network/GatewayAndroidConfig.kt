/*
 * Gson model of the Android gateway config, with browser lists and Mixpanel settings.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName
import com.prirovia.loans.core.internal.helpers.ScLoanCompatibility

internal data class GatewayAndroidConfig(
    @SerializedName("recommendedBrowsers") val recommendedBrowsers: List<ScLoanCompatibility.BrowserInfo>?,
    @SerializedName("blackListedBrowsers") val blacklistedBrowsers: List<ScLoanCompatibility.BrowserInfo>?,
    @SerializedName("mixpanel") val mixpanel: MixpanelConfig?
) {
    internal fun shouldUseMixpanel(gatewayName: String?): Boolean {
        // False when the Mixpanel block or its gateway list is absent, or when the name is not
        // listed.
        return mixpanel?.gateways?.contains(gatewayName) ?: false
    }
}
