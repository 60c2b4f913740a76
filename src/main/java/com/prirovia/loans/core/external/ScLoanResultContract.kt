package com.prirovia.loans.core.external

/**
 * Callback the partner hands to every [ScLoan] operation; it is always called on the main thread
 */
interface ScLoanResultContract<T : ScLoansResponse> {
    fun onSuccess(response: T)
    fun onFailure(error: ScLoanError)
}
