/*
 * Hosts the holdings import page and reports its outcome. onCreate themes the status bar, loads
 * the page from the view model's URL and registers a bridge whose messages go to the view model.
 * When the view model's live data reports Completed, the activity looks up the outcome saved in
 * the shared repository under the view model's transaction id. It passes that outcome to the SDK's
 * listener and finishes.
 */
package com.prirovia.gateway.screens.mutualfunds.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.AppContainer
import com.example.ErrorOutcome
import com.example.MFImportViewModel
import com.example.SuccessOutcome
import com.example.WebViewComponent
import com.prirovia.gateway.R
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.portal.StatusBarThemer

/**
 * Shows the mutual fund holdings import page and, once the import is completed, hands its saved
 * outcome to the partner's listener and closes
 */
class MFHoldingsActivity : AppCompatActivity() {

    sealed class ImportState {
        object Completed : ImportState()
    }

    private val repository get() = AppContainer.getServices().repository

    /**
     * Built through a factory because the view model takes the repository; lazy, so it is created
     * on first use inside the activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MFImportViewModel(repository) as T
        })[MFImportViewModel::class.java]
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarThemer(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mf_holdings)

        findViewById<WebView>(R.id.mfHoldingsWebView).apply {
            settings.javaScriptEnabled = true
            // The view model is both the bridge's PollingStarter and the handler of each posted
            // message.
            addJavascriptInterface(WebViewComponent(viewModel) { message, component ->
                viewModel.handleWebViewMessage(message, component)
            }, BRIDGE_NAME)
            loadUrl(viewModel.buildImportUrl())
        }

        viewModel.resultLiveData.observe(this) { state ->
            if (state == ImportState.Completed) {
                val listener = PriroviaGatewaySdk.transactionResponseListener
                when (val outcome = repository.getImportOutcome(viewModel.getTransactionId())) {
                    is SuccessOutcome -> listener?.onSuccess(outcome.status, outcome.result)
                    is ErrorOutcome -> listener?.onError(outcome.code, outcome.error, outcome.data)
                    // With no saved outcome, or with no listener set, nothing is reported, but the
                    // screen still finishes.
                    null -> {}
                }
                finish()
            }
        }
    }

    companion object {
        const val BRIDGE_NAME = "PriroviaGateway"
    }
}
