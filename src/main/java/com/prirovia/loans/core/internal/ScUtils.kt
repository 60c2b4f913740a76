/*
 * Turns a partner InteractionStatusResponse into the SDK's success or error result. Its data
 * payload is serialised to a JSON string with Gson in both cases, and only the error result also
 * carries the code and message.
 */
package com.prirovia.loans.core.internal

import com.google.gson.Gson
import com.prirovia.loans.core.external.ScLoanError
import com.prirovia.loans.core.external.ScLoanSuccess
import com.prirovia.loans.core.external.ScLoansResponse
import com.prirovia.loans.network.InteractionStatusResponse

fun evaluatePartnerResponse(loansResponse: InteractionStatusResponse): ScLoansResponse {
    // Serialised before branching so both result types carry the same JSON text of the payload.
    val data = Gson().toJson(loansResponse.data)
    return if (loansResponse.isSuccess()) {
        ScLoanSuccess(data = data)
    } else {
        ScLoanError(
            code = loansResponse.code,
            message = loansResponse.message,
            data = data
        )
    }
}
