package com.prirovia.loans.core.external

import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.network.GatewayAndroidConfig
import com.prirovia.loans.network.LenderConfig
import com.prirovia.loans.network.LoansApi
import com.prirovia.loans.network.UnityService

/**
 * Backend the SDK talks to. The system property "prirovia.gateway.url" points it at another host.
 */
enum class ScLoanEnvironment(private val defaultBaseUrl: String) {
    PRODUCTION("https://gateway.service.example/");

    val baseUrl: String
        get() = System.getProperty("prirovia.gateway.url") ?: defaultBaseUrl

    private val loansApi by lazy { LoansApi(baseUrl) }

    internal val unityService: UnityService by lazy { loansApi.getUnityService() }

    private var lenderConfigs: List<LenderConfig>? = null

    internal var gatewayAndroidConfig: GatewayAndroidConfig? = null
        private set

    /**
     * Fetches the lender configs from the CMS unless they are kept already and no refresh is asked
     */
    suspend fun getLenderConfigs(forceRefresh: Boolean): List<LenderConfig>? {
        if (forceRefresh || lenderConfigs == null) {
            lenderConfigs = loansApi.getCmsService().getLenderConfigs()
        }
        return lenderConfigs
    }

    /**
     * Fetches the Android gateway config from the CMS unless it is kept already and no refresh is
     * asked; a CMS answering no config is an internal error
     */
    internal suspend fun getGatewayAndroidConfig(forceRefresh: Boolean): GatewayAndroidConfig {
        if (forceRefresh || gatewayAndroidConfig == null) {
            gatewayAndroidConfig = loansApi.getCmsService().getMobileConfig()
        }
        return gatewayAndroidConfig ?: throw ScConstants.ScError.INTERNAL_ERROR.scLoansError
    }

    /**
     * The kept config of the named lender, null when setup fetched none for it
     */
    fun getLenderConfig(lender: String): LenderConfig? {
        return lenderConfigs?.firstOrNull { it.lender == lender }
    }
}
