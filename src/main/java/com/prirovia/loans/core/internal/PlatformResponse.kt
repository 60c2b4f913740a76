/*
 * Models an outcome as a success flag, a numeric code and a message.
 */
package com.prirovia.loans.core.internal

internal data class PlatformResponse(
    val isSuccess: Boolean,
    val code: Int,
    val message: String
) {
    /**
     * Any ScError yields a failed response that carries that error's code and message.
     */
    constructor(error: ScConstants.ScError) : this(
        false,
        error.code,
        error.message
    )

    internal fun extractInteractionStatusBody() = hashMapOf<String, Any?>(
        "code" to code,
        "message" to message
    )
}
