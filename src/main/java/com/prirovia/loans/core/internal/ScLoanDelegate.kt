/*
 * Carries out the delegate contract. setup fetches lender and gateway configs, writes browser
 * lists into the shared ScLoanCompatibility object, and reports the SDK version as JSON. trigger
 * tags analytics with the advertising ID and the device info from ScLoanCompatibility, logs the
 * triggered intent, then awaits the processor activity. Whatever success or error goes back to the
 * partner is logged under one event.
 */
package com.prirovia.loans.core.internal

import android.app.Activity
import com.google.gson.Gson
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.ScLoanConfig
import com.prirovia.loans.core.external.ScLoanError
import com.prirovia.loans.core.external.ScLoanSuccess
import com.prirovia.loans.core.external.ScLoansResponse
import com.prirovia.loans.core.external.getMixpanel
import com.prirovia.loans.core.internal.extensions.addAll
import com.prirovia.loans.core.internal.helpers.ScLoanCompatibility
import com.prirovia.loans.features.ScLoanProcessorActivity

internal class ScLoanDelegate(override val config: ScLoanConfig) : ScLoanDelegateContract {
    override suspend fun setup(): ScLoansResponse {
        try {
            config.environment.getLenderConfigs(true)
            val gatewayConfig = config.environment.getGatewayAndroidConfig(true)
            // A null list leaves the browser list already held by ScLoanCompatibility unchanged.
            gatewayConfig.recommendedBrowsers?.let {
                ScLoanCompatibility.recommendedBrowsers = it
            }
            gatewayConfig.blacklistedBrowsers?.let {
                ScLoanCompatibility.blacklistedBrowsers = it
            }
        } catch (t: Throwable) {
            // Only an ScLoanError is returned; any other throwable is caught and setup goes on to
            // report success.
            if (t is ScLoanError) {
                return t
            }
        }

        // The success data is JSON holding version 2.1.4 and versionCode 49.
        return ScLoanSuccess(
            Gson().toJson(
                hashMapOf(
                    "version" to ScConstants.version,
                    "versionCode" to ScConstants.versionCode
                )
            )
        )
    }

    override suspend fun trigger(
        activity: Activity,
        config: ScLoanInfoInternal
    ): ScLoansResponse {
        val mixpanel = ScLoan.getMixpanel(activity)
        // The ID is null if the lookup threw, or empty when Play Services are unavailable.
        val deviceId = getAdvertisingId(activity)

        mutableMapOf<String, Any?>(
            "device_id_sc" to deviceId
        ).apply {
            // Compatibility info is merged into the same map, so the ID and device details are
            // registered together as Mixpanel super properties.
            addAll(ScLoanCompatibility.getInfo(activity.packageManager).toMap().entries)
            registerMixpanelSuperProps(
                mixpanel,
                this
            )
            ScLoan.registerEvent(
                mixpanel,
                ScConstants.MixPanel.EVENT_TRIGGERED_INTERACTION,
                hashMapOf("methodIntent" to config.methodIntent)
            )
        }

        try {
            // A null result from the activity becomes INTERNAL_ERROR, so the partner always
            // receives a response object.
            val response =
                ScLoanProcessorActivity.launchAsync(activity, config)
                    ?: ScConstants.ScError.INTERNAL_ERROR.scLoansError

            ScLoan.registerEvent(
                mixpanel,
                ScConstants.MixPanel.EVENT_RESPONSE_SENT_TO_PARTNER,
                hashMapOf(
                    "code" to response.code,
                    "message" to response.message,
                    "data" to response.data
                )
            )
            return response
        } catch (e: Exception) {
            // Exceptions that are not an ScLoanError collapse to INTERNAL_ERROR, and the original
            // cause is not passed on.
            val error =
                if (e is ScLoanError) e else ScConstants.ScError.INTERNAL_ERROR.scLoansError

            // The error path logs the same event as the success path, so analytics record every
            // outcome with its code, message and data.
            ScLoan.registerEvent(
                mixpanel,
                ScConstants.MixPanel.EVENT_RESPONSE_SENT_TO_PARTNER,
                hashMapOf(
                    "code" to error.code,
                    "message" to error.message,
                    "data" to error.data
                )
            )

            return error
        }
    }


}
