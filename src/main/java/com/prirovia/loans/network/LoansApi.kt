/*
 * Creates Retrofit service proxies for two APIs over one shared OkHttp client, whose interceptors
 * add SDK headers to every request and log it as a curl command. Each getter builds a new Retrofit on the base URL, with Gson
 * decoding and a coroutine call adapter.
 */
package com.prirovia.loans.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.moczul.ok2curl.CurlInterceptor
import com.prirovia.loans.core.internal.ScConstants
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class LoansApi(private val baseUrl: String) {

    /**
     * Uses header(), so any existing values under these names are replaced rather than duplicated.
     */
    private val headerInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                .header("x-gateway-sdk-version", ScConstants.version)
                .header("x-gateway-sdk-type", ScConstants.sdkType)
                .build()
            return chain.proceed(request)
        }
    }

    private val okHttpClient: OkHttpClient = OkHttpClient().newBuilder().let {
        it.addInterceptor(headerInterceptor)
        it.addInterceptor(CurlInterceptor(CurlLogger))
        it.build()
    }

    /**
     * Every call builds a new Retrofit; only the client is shared.
     */
    private fun retrofit(): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
    }

    fun getCmsService(): CmsService = retrofit().create(CmsService::class.java)

    fun getUnityService(): UnityService = retrofit().create(UnityService::class.java)

}
