package com.prirovia.gateway.portal

import android.app.Activity
import android.content.Context
import com.example.AppContainer
import com.example.TransactionBinding
import com.google.gson.Gson
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.screens.common.ScLoadingActivityAsync
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Result of a transaction, as the partner's listener gets it
 */
interface TransactionResponseListener {
    fun onSuccess(result: PriroviaGatewaySdk.Result, data: String?)
    fun onError(code: Int, message: String, data: String?)
}

/**
 * Entry point of the gateway SDK
 */
object PriroviaGatewaySdk {

    enum class Result {
        CONNECT,
        MF_HOLDINGS_IMPORT
    }

    private const val PREFERENCES_NAME = "prirovia_gateway"

    /**
     * True from a transaction's start until its status has been handled
     */
    @Volatile
    var transactionRunning = false

    internal var transactionResponseListener: TransactionResponseListener? = null

    /**
     * Fetches the transaction's status behind the loading screen and carries the transaction on
     * from it; the outcome reaches the listener. The partner may hand its Mixpanel instance for the
     * SDK's events.
     */
    fun triggerTransaction(
        activity: Activity,
        gatewayName: String,
        transactionId: String,
        listener: TransactionResponseListener,
        mixpanel: MixpanelAPI? = null
    ) {
        val repository = AppContainer.getServices().repository
        repository.setCurrentGateway(gatewayName)
        repository.setTransactionId(transactionId)
        transactionResponseListener = listener
        transactionRunning = true
        CoroutineScope(Dispatchers.Main).launch {
            val result = ScLoadingActivityAsync.start(
                activity,
                TransactionBinding.inflate(activity.layoutInflater),
                transactionId,
                ::fetchTransactionStatus,
                StatusBarThemer
            )
            handleTransactionResponse(
                result,
                TriggerTransactionState(
                    activity,
                    transactionId,
                    activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
                    mixpanel,
                    listener
                )
            )
        }
    }

    /**
     * The user is connected already, so a CONNECT transaction is done at once
     */
    internal fun launchConnectedUser() {
        val transactionId = AppContainer.getServices().repository.getTransactionId()
        transactionResponseListener?.onSuccess(
            Result.CONNECT,
            Gson().toJson(mapOf("transactionId" to transactionId))
        )
    }

    internal fun registerMixpanelSuperProps(mixpanel: MixpanelAPI?, superProps: Map<String, Any?>) {
        mixpanel?.registerSuperPropertiesMap(superProps)
    }

    internal fun registerMixPanelEvent(mixpanel: MixpanelAPI?, eventName: String, props: Map<String, Any?>) {
        mixpanel?.track(eventName, JSONObject(props))
    }

    /**
     * Sends a message to Sentry, tagged with the transaction; nothing is sent while Sentry is not
     * initialised by the host app
     */
    internal fun captureSentryMessage(
        isError: Boolean,
        error: String,
        message: String,
        data: String?,
        transactionId: String?
    ) {
        Sentry.withScope { scope ->
            scope.setTag("transactionId", transactionId ?: "NA")
            scope.setExtra("error", error)
            scope.setExtra("data", data ?: "NA")
            Sentry.captureMessage(message, if (isError) SentryLevel.ERROR else SentryLevel.INFO)
        }
    }

    /**
     * Tags every later crash report with the running transaction
     */
    internal fun attachCrashLogger(activity: Activity, intent: String, transactionId: String, gateway: String?) {
        Sentry.configureScope { scope ->
            scope.setTag("activity", activity.localClassName)
            scope.setTag("intent", intent)
            scope.setTag("transactionId", transactionId)
            scope.setTag("gateway", gateway ?: "NA")
        }
    }
}
