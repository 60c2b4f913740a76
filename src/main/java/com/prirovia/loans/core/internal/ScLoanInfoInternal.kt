/*
 * Extends ScLoanInfo with a loan intent and passes the interaction token through.
 */
package com.prirovia.loans.core.internal

import com.prirovia.loans.core.external.ScLoanInfo

internal open class ScLoanInfoInternal(
    val methodIntent: ScConstants.ScLoanIntent,
    interactionToken: String
) : ScLoanInfo(interactionToken)
