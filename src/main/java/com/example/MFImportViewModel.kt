/*
 * Drives one mutual fund holdings import for the repository's current transaction. On creation it
 * records the device type. buildImportUrl gives the page to load, and handleWebViewMessage routes
 * messages from that page. startPolling fetches the transaction status once and maps it through
 * getMfResponse. It then stores the outcome under the transaction id and posts Completed to
 * resultLiveData. The transaction id is read from the repository on every use and is never cached.
 */
package com.example

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.UpdateDeviceType
import com.prirovia.gateway.data.UpdateDeviceTypeBody
import com.prirovia.gateway.screens.mutualfunds.activity.MFHoldingsActivity
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MFImportViewModel @Inject constructor(gateWayRepo: GatewayRepository):
    ViewModel(),
    PollingStarter {

    private val repository: GatewayRepository = gateWayRepo

    /**
     * Runs once per instance in viewModelScope, so the device-type update is tied to this view
     * model's lifetime.
     */
    init {
        viewModelScope.launch {
            repository.updateDeviceTypeInDb(
                updateDeviceTypeBody = UpdateDeviceTypeBody(
                    transactionId = getTransactionId(),
                    updateDeviceType = UpdateDeviceType("android")
                )
            )
        }
    }

    override fun getTransactionId(): String {
        return repository.getTransactionId()
    }

    /**
     * Chooses the base address by the repository's build type and appends the import path. It then
     * adds three query parameters, each addQuery result feeding the next call.
     */
    fun buildImportUrl(): String {
        val baseUrl = baseUrls[repository.getBuildType()] + "mutualfunds/import/?"
        var url = UrlBuilder.addQuery(baseUrl, "transactionId", getTransactionId())
        url = UrlBuilder.addQuery(url, "gateway", repository.getCurrentGateway())
        url = UrlBuilder.addQuery(url, "clientType", "android")

        return url
    }

    /**
     * Returns null when the message cannot be parsed; otherwise returns whatever the parsed
     * message's handle returns.
     */
    fun handleWebViewMessage(message: String, webViewComponent: WebViewComponent): Any? {
        val parsedMessage = WebViewMessage.parse(message)
        return parsedMessage?.handle(webViewComponent)
    }

    /**
     * The network call runs on the IO dispatcher, and every save and LiveData write runs on Main,
     * because setting value is only allowed on the main thread. A Success with null data saves
     * nothing but still reports Completed. A Failure or an exception saves API_ERROR. Any other
     * result leaves resultLiveData untouched.
     */
    override fun startPolling(mfImportCallbackErrorDetails: ErrorDetails?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = repository.getTransactionPoolingStatus(getTransactionId())
                if (res is ApiResult.Success) {
                    val response = res.value.data
                    // The callback error details are passed along so that a valid one overrides
                    // the status the server reports.
                    val genericResponse: ImportOutcome? = response?.let {
                        getMfResponse(response, mfImportCallbackErrorDetails)
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        genericResponse?.let {
                            repository.saveImportOutcome(getTransactionId(), genericResponse)
                        }
                        resultLiveData.value = MFHoldingsActivity.ImportState.Completed
                    }
                }

                if (res is ApiResult.Failure) {
                    CoroutineScope(Dispatchers.Main).launch {
                        repository.saveImportOutcome(
                            getTransactionId(),
                            ErrorOutcome(
                                SdkConstants.ErrorMap.API_ERROR.code,
                                SdkConstants.ErrorMap.API_ERROR.error,
                                data = null
                            )
                        )
                        resultLiveData.value = MFHoldingsActivity.ImportState.Completed
                    }
                }

            } catch (e: Exception) {
                // A poll that throws ends the import as a failed call does.
                CoroutineScope(Dispatchers.Main).launch {
                    repository.saveImportOutcome(getTransactionId(), ErrorOutcome(SdkConstants.ErrorMap.API_ERROR.code, SdkConstants.ErrorMap.API_ERROR.error, data = null))
                    resultLiveData.value = MFHoldingsActivity.ImportState.Completed
                }
            }
        }
    }

    val resultLiveData by lazy { MutableLiveData<MFHoldingsActivity.ImportState>() }

    companion object {
        /**
         * Keys must match the repository's build type strings exactly.
         */
        private val baseUrls = hashMapOf(
            "development" to "https://gateway-dev.service.example/",
            "staging" to "https://gateway-cf-stag.service.example/",
            "production" to "https://gateway.service.example/"
        )

    }
}
