/*
 * Turns a polled transaction status, plus any error details from the import callback, into one
 * ImportOutcome. Branches are tried top to bottom, so their order sets precedence. A valid
 * callback error beats everything, then a server success or error applies, and the remaining cases
 * map to fixed error codes.
 */
package com.example

import com.google.gson.Gson
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import org.json.JSONObject

fun MFImportViewModel.getMfResponse(
    mfTransactionStatus: PollStatusResponse<PriroviaTransaction>,
    mfImportCallbackErrorDetails: ErrorDetails?
): ImportOutcome {
    // For example, callback details that fail isValid, on a transaction that is neither success
    // nor error, skip the first branch but are returned by the fourth, before any status check.
    // With no details, status INITIALIZED gives CLOSED_CHROME_TAB_INITIALIZED, and an unlisted
    // status gives API_ERROR.
    return when {
        mfImportCallbackErrorDetails != null && mfImportCallbackErrorDetails.isValid() -> {
            ErrorOutcome(
                code = mfImportCallbackErrorDetails.code,
                error = mfImportCallbackErrorDetails.message,
                data = null
            )
        }
        mfTransactionStatus.transaction.isSuccess() -> {
            // Serialises the success payload with Gson and reparses it so its fields can be read
            // as a JSONObject.
            val data = JSONObject(Gson().toJson(mfTransactionStatus.transaction.success))
            val analyticsSQIData = JSONObject()

            analyticsSQIData.put("transactionId", mfTransactionStatus.transaction.transactionId)
            analyticsSQIData.put("notes", JsonUtils.getValue(data, "notes"))

            // copy the entries of the nested "data" object to the top level
            JsonUtils.getJsonObject(data, "data")?.run {
                // put replaces existing names, so a nested key called notes or transactionId
                // overwrites the value set above. For example, success {notes:x, data:{a:1}}
                // yields {transactionId:…, notes:x, a:1}.
                keys()?.forEach { key ->
                    analyticsSQIData.put(key, get(key))
                }
            }
            SuccessOutcome(
                status = PriroviaGatewaySdk.Result.MF_HOLDINGS_IMPORT,
                result = analyticsSQIData.toString()
            )
        }

        mfTransactionStatus.transaction.isError() -> {
            // A missing error object falls back to code 0 and an empty message.
            ErrorOutcome(
                code = mfTransactionStatus.transaction.error?.code ?: 0,
                error = mfTransactionStatus.transaction.error?.message ?: "",
                data = null
            )
        }

        mfImportCallbackErrorDetails != null -> {
            ErrorOutcome(
                code = mfImportCallbackErrorDetails.code,
                error = mfImportCallbackErrorDetails.message,
                data = null
            )
        }

        mfTransactionStatus.transaction.status == "INITIALIZED" -> {
            ErrorOutcome(
                SdkConstants.ErrorMap.CLOSED_CHROME_TAB_INITIALIZED.code,
                SdkConstants.ErrorMap.CLOSED_CHROME_TAB_INITIALIZED.error,
                data = null
            )
        }
        mfTransactionStatus.transaction.status == "USED" -> {
            ErrorOutcome(
                SdkConstants.ErrorMap.CLOSED_CHROME_TAB_USED.code,
                SdkConstants.ErrorMap.CLOSED_CHROME_TAB_USED.error,
                data = null
            )
        }

        else -> {
            ErrorOutcome(
                code = SdkConstants.ErrorMap.API_ERROR.code,
                error = SdkConstants.ErrorMap.API_ERROR.error,
                data = null
            )
        }
    }
}
