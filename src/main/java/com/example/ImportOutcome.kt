package com.example

import com.prirovia.gateway.portal.PriroviaGatewaySdk

/**
 * What a mutual fund holdings import ends in, kept for its transaction until the partner gets it
 */
sealed class ImportOutcome

data class SuccessOutcome(val status: PriroviaGatewaySdk.Result, val result: String) : ImportOutcome()

data class ErrorOutcome(val code: Int, val error: String, val data: String?) : ImportOutcome()
