package com.prirovia.gateway.data

object SdkConstants {

    /**
     * Codes and messages the gateway SDK hands to the partner and logs
     */
    enum class ErrorMap(val code: Int, val error: String) {
        INVALID_TRANSACTION_ID(1008, "invalid_transaction_id"),
        CLOSED_CHROME_TAB_INITIALIZED(1012, "user_cancelled"),
        CLOSED_CHROME_TAB_USED(1013, "user_cancelled_after_use"),
        API_ERROR(2000, "api_error")
    }
}
