/*
 * Holds the running gateway transaction's state and reaches the gateway backend. GatewayService
 * declares two Retrofit endpoints. GatewayRepository keeps the transaction id, the gateway name,
 * the last polled status, an internal-error flag and import outcomes keyed by transaction id. It
 * wraps each network call in call(), which turns HTTP and I/O failures into ApiResult.Failure
 * instead of throwing. The service is built lazily, so the URL property must be set before the
 * first request.
 */
package com.example

import com.prirovia.gateway.data.UpdateDeviceTypeBody
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface GatewayService {

    @GET("v1/transaction/{transactionId}/status")
    suspend fun getTransactionStatus(
        @Path("transactionId") transactionId: String
    ): BaseReponseDataModel<PollStatusResponse<PriroviaTransaction>>

    @POST("v1/transaction/device-type")
    suspend fun updateDeviceType(@Body body: UpdateDeviceTypeBody): BaseReponseDataModel<Any>
}

/**
 * The running transaction's state, and the gateway's backend over Retrofit. The system property
 * "prirovia.gateway.url" points it at another host.
 */
class GatewayRepository(private val session: Session) {

    /**
     * Lazy, so the system property is read once, at the first request; changing it later does not
     * affect this instance.
     */
    private val service: GatewayService by lazy {
        Retrofit.Builder()
            .client(OkHttpClient())
            .baseUrl(System.getProperty("prirovia.gateway.url") ?: "https://gateway.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GatewayService::class.java)
    }

    private var transactionId = ""

    private var currentGateway = ""

    /**
     * Keeps one outcome per transaction id: saving again under the same id replaces the earlier
     * outcome, and this class never removes entries.
     */
    private val importOutcomes = HashMap<String, ImportOutcome>()

    var transactionStatus: PollStatusResponse<PriroviaTransaction>? = null
        private set

    var internalErrorOccurred = false
        private set

    val isUserConnected: Boolean
        get() = session.isConnected()

    fun getTransactionId(): String = transactionId

    fun setTransactionId(id: String) {
        transactionId = id
    }

    fun getCurrentGateway(): String = currentGateway

    fun setCurrentGateway(gateway: String) {
        currentGateway = gateway
    }

    fun getBuildType(): String = "production"

    fun setCurrentTransactionIdStatus(status: PollStatusResponse<PriroviaTransaction>?) {
        transactionStatus = status
    }

    fun setInternalErrorOccured() {
        internalErrorOccurred = true
    }

    fun saveImportOutcome(transactionId: String, outcome: ImportOutcome) {
        importOutcomes[transactionId] = outcome
    }

    fun getImportOutcome(transactionId: String): ImportOutcome? = importOutcomes[transactionId]

    suspend fun getTransactionPoolingStatus(transactionId: String) =
        call { service.getTransactionStatus(transactionId) }

    suspend fun updateDeviceTypeInDb(updateDeviceTypeBody: UpdateDeviceTypeBody) =
        call { service.updateDeviceType(updateDeviceTypeBody) }

    /**
     * Catches only HttpException (a non-2xx answer, with its code) and IOException (no answer,
     * code -1); any other exception propagates to the caller.
     */
    private suspend fun <T> call(request: suspend () -> T): ApiResult<T> {
        return try {
            ApiResult.Success(request())
        } catch (e: HttpException) {
            ApiResult.Failure(e.message(), e.code())
        } catch (e: IOException) {
            ApiResult.Failure(e.message, -1)
        }
    }
}
