/*
 * Declares the delegate API: a config, a setup call returning a response, and a trigger bound to
 * an Activity and internal loan info.
 */
package com.prirovia.loans.core.internal

import android.app.Activity
import com.prirovia.loans.core.external.ScLoanConfig
import com.prirovia.loans.core.external.ScLoansResponse

internal interface ScLoanDelegateContract {
    val config: ScLoanConfig
    suspend fun setup(): ScLoansResponse
    suspend fun trigger(
        activity: Activity,
        config: ScLoanInfoInternal
    ): ScLoansResponse
}
