package com.prirovia.loans.core.external

/**
 * Outcome of an SDK operation: a code, a message and an optional JSON data payload
 */
interface ScLoansResponse {
    val code: Int
    val message: String
    val data: String?
}

data class ScLoanSuccess(
    override val data: String?,
    override val code: Int = 200,
    override val message: String = "success"
) : ScLoansResponse

/**
 * A failed operation, thrown inside the SDK and handed to the partner as is
 */
data class ScLoanError(
    override val code: Int,
    override val message: String,
    override val data: String? = null
) : Exception(message), ScLoansResponse
