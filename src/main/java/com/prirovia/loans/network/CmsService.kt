/*
 * Retrofit endpoints that fetch lender display configs and the Android gateway config.
 */
package com.prirovia.loans.network

import retrofit2.http.GET

internal interface CmsService {

    @GET("lender-configs")
    suspend fun getLenderConfigs(): List<LenderConfig>?

    @GET("gateway-android-config")
    suspend fun getMobileConfig(): GatewayAndroidConfig?
}
