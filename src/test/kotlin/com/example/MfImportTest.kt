/*
 * Tests the gateway SDK's mutual-fund holdings import on Robolectric, against the local backend
 * server. The first test runs a whole transaction. triggerTransaction runs the loading screen, and
 * the holdings screen it starts is built from the host's next intent. The backend's runImport and
 * a close message over the JavaScript bridge then lead to the partner listener's success. The
 * other two tests call MFImportViewModel directly: one maps poll statuses to outcomes, the other
 * checks that a failed poll stores an API error in the repository.
 */
package com.example

import android.webkit.WebView
import com.google.gson.JsonParser
import com.prirovia.gateway.R
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.mutualfunds.activity.MFHoldingsActivity
import com.prirovia.gateway.triggerTransaction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.awaitUntil
import support.backend

@RunWith(RobolectricTestRunner::class)
class MfImportTest {

    /**
     * Touching backend first starts the lazy server and sets its URL property before
     * AppContainer.getServices() runs; let only orders the two and drops the backend value.
     */
    private val repository = backend.let { AppContainer.getServices().repository }

    @Test
    fun importRunsFromItsScreenToThePartnersResult() {
        // triggerTransaction returns only after the loading screen has finished and its static
        // maps are empty.
        val (host, listener) = triggerTransaction("mf-import-txn")
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        // Robolectric records started activities but does not run them, so the screen is built by
        // hand from the host's recorded intent.
        val screen = Robolectric.buildActivity(MFHoldingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val webView = screen.findViewById<WebView>(R.id.mfHoldingsWebView)
        // The loaded page carries the transaction id, the gateway name and the client type as
        // query parameters.
        assertEquals(
            "https://gateway.service.example/mutualfunds/import/?transactionId=mf-import-txn&gateway=acme&clientType=android",
            shadowOf(webView).lastLoadedUrl
        )
        // The device type reaches the backend asynchronously, so the test waits for the backend's
        // transaction object to hold it.
        awaitUntil { backend.transactions.getAsJsonObject("mf-import-txn").has("deviceType") }
        assertEquals("android", backend.transactions.getAsJsonObject("mf-import-txn")["deviceType"].asString)

        // runImport copies the transaction's importResult fields onto it, so the next status poll
        // sees the imported outcome.
        backend.runImport("mf-import-txn")
        val bridge = shadowOf(webView).getJavascriptInterface(MFHoldingsActivity.BRIDGE_NAME) as WebViewComponent
        // A body that is not JSON goes first, so the close message after it must still be handled.
        bridge.postMessage("not a message")
        bridge.postMessage("""{"type":"MF_IMPORT_CLOSED"}""")
        awaitUntil { listener.success != null }

        // The partner gets MF_HOLDINGS_IMPORT with a JSON string of the transaction id, notes,
        // holdings count and broker.
        assertEquals(PriroviaGatewaySdk.Result.MF_HOLDINGS_IMPORT, listener.success!!.first)
        val result = JSONObject(listener.success!!.second!!)
        assertEquals("mf-import-txn", result.getString("transactionId"))
        assertEquals("2 holdings imported", result.getString("notes"))
        assertEquals(2, result.getInt("holdingsCount"))
        assertEquals("demat-one", result.getString("broker"))
        assertTrue(screen.isFinishing)
    }

    /**
     * Builds a poll response from raw JSON through Gson, so each case can set status, success and
     * error fields freely.
     */
    private fun status(json: String) = PollStatusResponse(
        com.google.gson.Gson().fromJson(json, PriroviaTransaction::class.java)
    )

    @Test
    fun outcomesFollowTheMapperRules() {
        val viewModel = MFImportViewModel(repository)
        val success = status("""{"transactionId":"t1","status":"COMPLETED","success":{"notes":"n","data":{"transactionId":"nested"}}}""")
        val failed = status("""{"status":"ERRORED","error":{"code":4100,"message":"broker_down"}}""")

        // Passed error details win over a COMPLETED status; with null details the result is the
        // nested success data, whose transactionId is "nested" rather than the outer "t1".
        assertEquals(ErrorOutcome(4001, "otp_failed", null), viewModel.getMfResponse(success, ErrorDetails(4001, "otp_failed")))
        assertEquals("nested", JSONObject((viewModel.getMfResponse(success, null) as SuccessOutcome).result).getString("transactionId"))
        // For ERRORED, the status's own error code and message replace the empty details passed
        // in.
        assertEquals(ErrorOutcome(4100, "broker_down", null), viewModel.getMfResponse(failed, ErrorDetails(0, "")))
        // A USED status with ErrorDetails(0, "") passed gives back that same empty error.
        assertEquals(ErrorOutcome(0, "", null), viewModel.getMfResponse(status("""{"status":"USED"}"""), ErrorDetails(0, "")))

        // With null details, INITIALIZED and USED map to their own closed-tab errors, and any
        // other state, such as PENDING, maps to API_ERROR.
        fun closed(state: String) = viewModel.getMfResponse(status("""{"status":"$state"}"""), null)
        assertEquals(ErrorOutcome(ErrorMap.CLOSED_CHROME_TAB_INITIALIZED.code, ErrorMap.CLOSED_CHROME_TAB_INITIALIZED.error, null), closed("INITIALIZED"))
        assertEquals(ErrorOutcome(ErrorMap.CLOSED_CHROME_TAB_USED.code, ErrorMap.CLOSED_CHROME_TAB_USED.error, null), closed("USED"))
        assertEquals(ErrorOutcome(ErrorMap.API_ERROR.code, ErrorMap.API_ERROR.error, null), closed("PENDING"))
    }

    @Test
    fun aFailedPollSavesAnApiError() {
        // The backend answers an id missing from its data with HTTP 400, so the poll fails.
        repository.setTransactionId("no-such-txn")
        MFImportViewModel(repository).startPolling(null)
        // Polling is asynchronous, so the test waits until an outcome is stored under the id.
        awaitUntil { repository.getImportOutcome("no-such-txn") != null }
        assertEquals(ErrorOutcome(ErrorMap.API_ERROR.code, ErrorMap.API_ERROR.error, null), repository.getImportOutcome("no-such-txn"))
    }
}
