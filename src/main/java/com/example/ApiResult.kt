package com.example

import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Outcome of a call to the gateway: the decoded answer, or the HTTP code and message of a failure
 * (code -1 when no answer came)
 */
sealed class ApiResult<out T> {

    data class Success<out T>(val value: T) : ApiResult<T>()

    data class Failure(val message: String?, val code: Int) : ApiResult<Nothing>() {
        fun report() {
            Sentry.captureMessage("Gateway API call failed: $code $message", SentryLevel.ERROR)
        }
    }
}
