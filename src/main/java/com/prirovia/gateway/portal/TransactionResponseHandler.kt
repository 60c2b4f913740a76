/*
 * Turns the result of a transaction-status poll into SDK state, analytics and partner callbacks.
 * On success it clears the running flag, stores the transaction in the repository, brings the
 * Mixpanel identity in line with the returned auth id and attaches the crash logger. It then takes
 * one of three routes: an API error to the listener, the connected-user flow, or a state update.
 * On failure it sends an HTTP 400 to the listener as an invalid transaction id, and records any
 * other code as an internal error in the repository. Each analytics call is wrapped so that its
 * exception is reported to Sentry and does not stop the flow.
 */
package com.prirovia.gateway.portal

import com.example.ApiResult
import com.example.AppContainer
import com.example.PreferenceStore
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A null result matches neither branch, so nothing happens and transactionRunning keeps its old
 * value.
 */
internal fun handleTransactionResponse(result: ApiResult<BaseReponseDataModel<PollStatusResponse<PriroviaTransaction>>>?, state: TriggerTransactionState) {
        if (result is ApiResult.Success){
            val response = result.value
            // The flag is cleared before any listener or flow runs, so a callback that starts a
            // new trigger is not blocked by this one.
            PriroviaGatewaySdk.transactionRunning = false
            val services = AppContainer.getServices()
            // The data is stored even when it is null, which happens before the null check further
            // down.
            services.repository.setCurrentTransactionIdStatus(response.data)

            // This block is skipped when the transaction or its auth id is null, so the stored id
            // and Mixpanel state are left alone.
            response.data?.transaction?.authId?.let { id ->
                // A different stored auth id means another user: reset Mixpanel and store the new id
                if(state.sharedPrefs.getString("authId", "") != response.data.transaction.authId){
                    try{
                        state.mixpanel?.reset()
                        PreferenceStore.put(state.sharedPrefs, "authId", response.data.transaction.authId)
                        // Mixpanel's reset clears registered super properties, so the device id is
                        // registered again right after it.
                        PriroviaGatewaySdk.registerMixpanelSuperProps(state.mixpanel, hashMapOf("device_id_sc" to AppContainer.getServices().session.deviceId))
                    }catch (e: Exception){
                        e.printStackTrace()
                        PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                    }
                }
            }

            // This runs on every success with a connected user, whether or not the auth id
            // changed, and the id passed may be null.
            if (services.repository.isUserConnected) {
                try {
                    state.mixpanel?.identify(response.data?.transaction?.authId)
                    state.mixpanel?.people?.identify(response.data?.transaction?.authId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                }
            }

            // The crash logger is attached only when an intent is present, using the gateway the
            // repository holds at this point.
            response?.data?.transaction?.intent?.let { transactionIntent ->
                PriroviaGatewaySdk.attachCrashLogger(
                    state.activity,
                    transactionIntent,
                    state.transactionId,
                    AppContainer.getServices().repository.getCurrentGateway()
                )
            }

            // An answer without a transaction can't be carried on: the partner gets an API error.
            // A connected user on a CONNECT transaction goes to the connected-user flow. Every other
            // case marks the session disconnected and updates the transaction state.
            if (response.data == null) {
                // The handler stops here: the session is not touched and the transaction state is
                // not updated.
                state.transactionResponseListener.onError(ErrorMap.API_ERROR.code, ErrorMap.API_ERROR.error, null)
            } else if(response.data.transaction.intent == "CONNECT" && services.repository.isUserConnected){
                try{
                    PriroviaGatewaySdk.registerMixPanelEvent(state.mixpanel, "SDK - Response to partner", hashMapOf(
                        "intent" to response.data.transaction.intent,
                        "transactionStatus" to response.data.transaction.status,
                        "error_code" to "NA",
                        "error_message" to "NA"
                    ))
                }catch (e: Exception){
                    e.printStackTrace()
                    PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                }
                // The Sentry capture is not in the try block, so it is sent even if the analytics
                // event above failed.
                PriroviaGatewaySdk.captureSentryMessage(false, "NA", "SGS: User Already connected", response.data.toString(), state.transactionId)
                PriroviaGatewaySdk.launchConnectedUser()
            }else{
                // The session is marked disconnected before the distinct id and event are
                // recorded, and this happens whatever the analytics calls do.
                services.session.setConnected(false)
                try{
                    // If the Mixpanel instance is null, the session stores an empty distinct id.
                    services.session.setDistinctId(state.mixpanel?.distinctId ?: "")
                    PriroviaGatewaySdk.registerMixPanelEvent(state.mixpanel, "SDK - Transaction triggered", hashMapOf(
                        "intent" to response.data.transaction.intent,
                        "authId" to response.data.transaction.authId,
                        "transactionStatus" to response.data.transaction.status
                    ))
                }catch (e: Exception){
                    e.printStackTrace()
                    PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                }
                // The update is launched on Main without waiting for it, so this function returns
                // before the state changes.
                CoroutineScope(Dispatchers.Main).launch {
                    state.updateTransactionData(response)
                }

            }
        }
        if (result is ApiResult.Failure) {
            // The failure is reported before the running flag is cleared and before the code is
            // examined.
            result.report()
            val httpCode = result.code
            PriroviaGatewaySdk.transactionRunning = false
            if(httpCode == 400){
                try{
                    PriroviaGatewaySdk.registerMixPanelEvent(state.mixpanel, "SDK - Response to partner", hashMapOf(
                        "transactionStatus" to "NA",
                        "Intent" to "NA",
                        "error_code" to ErrorMap.INVALID_TRANSACTION_ID.code,
                        "error_message" to ErrorMap.INVALID_TRANSACTION_ID.error,
                    ))
                }catch (e: Exception){
                    e.printStackTrace()
                    PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                }
                PriroviaGatewaySdk.captureSentryMessage(false, "${ErrorMap.INVALID_TRANSACTION_ID.code} ${ErrorMap.INVALID_TRANSACTION_ID.error}", "SGS: API call error 400", null, state.transactionId)
                state.transactionResponseListener.onError(
                    ErrorMap.INVALID_TRANSACTION_ID.code,
                    ErrorMap.INVALID_TRANSACTION_ID.error,
                    null
                )
            }else {
                try{
                    PriroviaGatewaySdk.registerMixPanelEvent(state.mixpanel, "SDK - Response to partner", hashMapOf(
                        "transactionStatus" to "NA",
                        "Intent" to "NA",
                        "error_code" to ErrorMap.API_ERROR.code,
                        "error_message" to ErrorMap.API_ERROR.error
                    ))
                }catch (e: Exception){
                    e.printStackTrace()
                    PriroviaGatewaySdk.captureSentryMessage(false, e.toString(), "NA", "NA", state.transactionId)
                }
                PriroviaGatewaySdk.captureSentryMessage(false, "${ErrorMap.API_ERROR.code} ${ErrorMap.API_ERROR.error}", "SGS: API call error $httpCode", null, state.transactionId)
                // The listener is not called on this route; the failure only shows up through the
                // repository's internal-error state.
                AppContainer.getServices().repository.setInternalErrorOccured()

            }
        }
    }
