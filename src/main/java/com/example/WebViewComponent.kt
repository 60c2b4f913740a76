package com.example

import android.webkit.JavascriptInterface

/**
 * The bridge the import page posts its messages to; each one goes to onMessage
 */
class WebViewComponent(
    val pollingStarter: PollingStarter,
    private val onMessage: (String, WebViewComponent) -> Unit
) {
    @JavascriptInterface
    fun postMessage(message: String) {
        onMessage(message, this)
    }
}
