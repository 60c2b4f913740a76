/*
 * Declares gateway endpoints as suspend calls: two interaction calls scoped by gateway name under
 * the base URL, plus raw POST and GET to full URLs. Every POST sends the interaction token header.
 */
package com.prirovia.loans.network

import java.util.HashMap
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Stops Kotlin from emitting wildcard generics, such as for the Any? values in the body map, which
 * Retrofit rejects.
 */
@JvmSuppressWildcards
internal interface UnityService {

    @POST
    suspend fun post(
        @Url url: String,
        @Header("x-gateway-interaction") interactionToken: String,
    ): String

    @GET
    suspend fun get(
        @Url url: String,
    ): List<LenderConfig>

    @POST("client/{gateway}/v1/interaction/init")
    suspend fun interactionInit(
        @Path("gateway") gatewayName: String,
        @Header("x-gateway-interaction") interactionToken: String,
    ): InteractionInitResponse

    @POST("client/{gateway}/v1/interaction")
    suspend fun interactionStatus(
        @Path("gateway") gatewayName: String,
        @Header("x-gateway-interaction") interactionToken: String,
        @Body body: HashMap<String, Any?>,
    ): InteractionStatusResponse
}
