package com.example

/**
 * Polls the transaction's status once the web page is done with it
 */
interface PollingStarter {
    fun getTransactionId(): String
    fun startPolling(mfImportCallbackErrorDetails: ErrorDetails?)
}
