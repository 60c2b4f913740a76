package com.prirovia.loans.core.external

import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.core.internal.ScLoanInfoInternal

/**
 * Identifies the interaction the partner wants to run, by the token its backend created
 */
open class ScLoanInfo(val interactionToken: String) {

    internal fun toInternal(intent: ScConstants.ScLoanIntent): ScLoanInfoInternal {
        return ScLoanInfoInternal(intent, interactionToken)
    }
}
