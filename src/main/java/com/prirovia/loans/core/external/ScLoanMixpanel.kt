package com.prirovia.loans.core.external

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI

/**
 * Mixpanel instance for the gateway's project key. Tracking is opted out unless the gateway config
 * lists the current gateway, so it is only on where the gateway asks for it.
 */
fun ScLoan.getMixpanel(context: Context): MixpanelAPI {
    val config = getCurrentEnvironment().gatewayAndroidConfig
    return MixpanelAPI.getInstance(
        context,
        config?.mixpanel?.projectKey ?: "",
        config?.shouldUseMixpanel(getCurrentGatewayName()) != true,
        false
    )
}
