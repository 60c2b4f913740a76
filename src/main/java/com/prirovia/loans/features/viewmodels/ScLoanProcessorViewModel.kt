/*
 * Runs a loan interaction against the gateway backend. getInteractionMetaData asks the server how
 * the current interaction token should be handled. executeNonPlatformInteraction posts to an
 * interaction URL when nothing has to be opened. getPartnerResponse fetches the final status and
 * turns it into a ScLoansResponse. All of them read the gateway name and environment from ScLoan
 * and send the token held by ScLoanInfoInternal.
 */
package com.prirovia.loans.features.viewmodels

import android.util.Log

import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.ScLoanError
import com.prirovia.loans.core.external.ScLoansResponse
import com.prirovia.loans.core.internal.InteractionMeta
import com.prirovia.loans.core.internal.PlatformResponse
import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.core.internal.ScLoanInfoInternal
import com.prirovia.loans.core.internal.evaluatePartnerResponse
import com.prirovia.loans.network.InteractionInitResponse
import com.prirovia.loans.network.UnityService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * ViewModel for handling Loan interactions
 */
internal class ScLoanProcessorViewModel : ViewModel() {

    /**
     * Resolved once when the view model is created, so every call uses the service of the
     * environment current at that moment.
     */
    private val unityService = ScLoan.getCurrentEnvironment().unityService

    /**
     * Maps an HTTP failure to an ScLoanError built from the error body; any other throwable is
     * returned unchanged.
     */
    fun coroutineExceptionHandler(throwable: Throwable): Throwable {
        if (throwable is HttpException) {
            // A 500 status skips body parsing and yields the fixed internal-error value.
            if (throwable.code() == 500) {
                return ScConstants.ScError.INTERNAL_ERROR.scLoansError
            }

            // An unreadable or non-JSON body leaves this null, so the fields below fall back to
            // their defaults.
            val throwableBody: HashMap<String, Any>? = try {
                Gson().fromJson(throwable.response()?.errorBody()?.string(), HashMap::class.java) as HashMap<String, Any>
            } catch (e: Exception) {
                null
            }

            // Gson reads JSON numbers in an untyped map as Double, so a body code of 4001 arrives
            // as 4001.0 and toInt gives 4001; a missing or non-numeric code becomes -1.
            val code = throwableBody?.get("code") as? Number ?: -1
            val message = throwableBody?.get("message") as? String ?: ""
            val data = Gson().toJson(throwableBody?.get("data"))

            return ScLoanError(code.toInt(), message, data)
        }

        return throwable
    }

    /**
     * This function is to handle loan interactions that doesn't require launching webview,
     * or component, or taking the user to another platform
     *
     * @param url interaction URI
     */
    suspend fun executeNonPlatformInteraction(loanInfoInternal: ScLoanInfoInternal, url: String): PlatformResponse? {
        return try {
            unityService.post(
                ScLoan.getCurrentEnvironment().baseUrl + "client/" + ScLoan.getCurrentGatewayName() + url,
                loanInfoInternal.interactionToken
            )
            // The post result is not used; null is returned on success and on failure alike.
            null
        } catch (e: Exception) {
            Log.d("ScLoanProcessorVM", "executeNonPlatformInteraction: url: $url, \nException: $e")
            null
        }
    }

    /**
     * This function gets the interaction meta for the current interaction token
     * it lets us know if we need to open the platform, with which url and intent.
     *
     * @return [InteractionMeta]
     */
    suspend fun getInteractionMetaData(loanInfoInternal: ScLoanInfoInternal): InteractionMeta? {
        return withContext(Dispatchers.IO) {
            // Without a gateway name no request is made and null is returned.
            val gateway = ScLoan.getCurrentGatewayName() ?: return@withContext null
            val response: InteractionInitResponse? = unityService.interactionInit(
                gateway,
                loanInfoInternal.interactionToken
            )
            response?.data?.extractInteractionMeta()
        }
    }

    /**
     * This function fetches the interaction status from the gateway
     * and evaluates it into the partner response
     *
     */
    suspend fun getPartnerResponse(loanInfoInternal: ScLoanInfoInternal, platformResponse: PlatformResponse?): ScLoansResponse {
        Log.d("TAG", "getPartnerResponse: $platformResponse")
        // A null platform response sends an empty map as the status body.
        val interactionStatusBody = platformResponse?.extractInteractionStatusBody()

        val result = unityService.interactionStatus(
            ScLoan.getCurrentGatewayName() ?: "",
            loanInfoInternal.interactionToken,
            interactionStatusBody ?: hashMapOf()
        )

        return evaluatePartnerResponse(result)
    }
}
