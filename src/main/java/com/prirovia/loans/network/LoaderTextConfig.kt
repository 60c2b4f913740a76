/*
 * Loader texts for the loan-application and payment flows; either may be null.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName

data class LoaderTextConfig(
    @SerializedName("loan_application") val loanApplication: String?,
    @SerializedName("payment") val payment: String?
)
