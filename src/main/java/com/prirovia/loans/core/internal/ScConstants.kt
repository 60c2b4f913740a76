/*
 * Gathers the SDK identity values, the error enums that turn into ScLoanError objects, the
 * analytics event names and the accepted loan intents. Each error enum builds a new ScLoanError
 * whenever its getter is read, so callers never share one error object.
 */
package com.prirovia.loans.core.internal

import com.prirovia.loans.core.external.ScLoanError

internal object ScConstants {

    const val version = "2.1.4"

    const val versionCode = 49L

    const val sdkTag = "ScLoan"

    const val sdkModule = "loans"

    const val sdkType = "android"

    enum class ScError(val code: Int, val message: String) {
        INTERNAL_ERROR(2000, "internal_error"),
        INVALID_INTERACTION_INTENT(4004, "invalid_intent"),
        NO_COMPATIBLE_BROWSERS_FOUND(1014, "no_compatible_browser"),
        USER_CANCELLED(1012, "user_cancelled");

        /**
         * The getter builds a new ScLoanError with no data on every read.
         */
        val scLoansError: ScLoanError
            get() = ScLoanError(code, message)

        /**
         * Works like scLoansError but attaches the given data; for example, USER_CANCELLED gives
         * code 1012, message user_cancelled, plus the data.
         */
        fun getScLoanErrorWithData(data: String): ScLoanError {
            return ScLoanError(code, message, data)
        }
    }

    /**
     * Native-side errors are kept apart from ScError; the single entry uses code 3004.
     */
    enum class ScNativeError(val code: Int, val message: String) {
        SDK_INIT_ERROR(3004, "init_sdk");

        val scLoansError: ScLoanError
            get() = ScLoanError(code, message)
    }

    object MixPanel {
        const val EVENT_UNITY_API_CALLED = "SDK - Unity API Called"
        const val EVENT_TRIGGERED_INTERACTION = "SDK - Triggered Interaction"
        const val EVENT_INTERACTION_INITIALISED = "SDK - Interaction Initialised"
        const val EVENT_LOANS_PLATFORM_LAUNCHED = "SDK - Loans Platform Launched"
        const val EVENT_LOANS_PLATFORM_RESPONSE_RECEIVED = "SDK - Loans Platform RESPONSE RECEIVED"
        const val EVENT_RESPONSE_SENT_TO_PARTNER = "SDK - Response Sent To Partner"

    }

    /**
     * Each constant's value string equals its own name.
     */
    internal enum class ScLoanIntent(val value: String) {
        LOAN_APPLICATION("LOAN_APPLICATION"),
        PAYMENT("PAYMENT"),
        WITHDRAW("WITHDRAW"),
        SERVICE("SERVICE")
    }
}
