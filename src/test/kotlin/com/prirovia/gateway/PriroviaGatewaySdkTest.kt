/*
 * Tests PriroviaGatewaySdk.triggerTransaction end to end, and defines PartnerListener and the
 * triggerTransaction helper that MfImportTest also uses. Each test picks a transaction id, and the
 * backend's answer for that id decides the path: an unknown id, an HTTP failure, a connect for a
 * connected user, or a disconnected user who goes on to the holdings screen. One test calls
 * handleTransactionResponse directly with a hand-built state. The Mixpanel checks use
 * RecordingMixpanel, so tracked events and identity can be read back.
 */
package com.prirovia.gateway

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.ApiResult
import com.example.AppContainer
import com.example.checkPlayServices
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.mixpanel.android.mpmetrics.RecordingMixpanel
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.portal.TransactionResponseListener
import com.prirovia.gateway.portal.TriggerTransactionState
import com.prirovia.gateway.portal.handleTransactionResponse
import com.prirovia.gateway.screens.common.ScLoadingActivityAsync
import com.prirovia.gateway.screens.mutualfunds.activity.MFHoldingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.awaitUntil
import support.backend

/**
 * Keeps the last success or error the SDK reports; each field stays null until its callback runs.
 */
class PartnerListener : TransactionResponseListener {
    var success: Pair<PriroviaGatewaySdk.Result, String?>? = null
    var error: Triple<Int, String, String?>? = null
    override fun onSuccess(result: PriroviaGatewaySdk.Result, data: String?) { success = result to data }
    override fun onError(code: Int, message: String, data: String?) { error = Triple(code, message, data) }
}

/** Starts a transaction from a partner activity and runs its loading screen until it closes, leaving none of its entries behind */
fun triggerTransaction(transactionId: String, mixpanel: MixpanelAPI? = null): Pair<AppCompatActivity, PartnerListener> {
    // A plain AppCompatActivity plays the partner app that the SDK starts its loading screen from.
    val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val listener = PartnerListener()
    PriroviaGatewaySdk.triggerTransaction(host, "acme", transactionId, listener, mixpanel)
    // The SDK only records the start intent, so the helper waits for it and then builds
    // ScLoadingActivityAsync itself.
    awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
    val loading = Robolectric.buildActivity(ScLoadingActivityAsync::class.java, shadowOf(host).nextStartedActivity).setup().get()
    // The loader must be visible while the transaction is handled.
    assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.transactionLoader).visibility)
    // Finishing is not enough on its own: the helper also waits for the SDK's transactionRunning
    // flag to clear.
    awaitUntil { loading.isFinishing && !PriroviaGatewaySdk.transactionRunning }
    // The five maps are lazy static fields of ScLoadingActivityAsync, reached through their Kotlin
    // `$delegate` backing fields; get(null) works because they are static, and reading value
    // forces the lazy map.
    for (map in listOf("continuations", "bindings", "callbacks", "props", "actions")) {
        val entries = ScLoadingActivityAsync::class.java.getDeclaredField("$map\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        assertTrue(map, (entries.value as Map<*, *>).isEmpty())
    }
    return host to listener
}

@RunWith(RobolectricTestRunner::class)
class PriroviaGatewaySdkTest {

    private val services = backend.let { AppContainer.getServices() }

    @Test
    fun unknownTransactionReachesThePartnerAsInvalidTransactionId() {
        // The backend answers an unknown id with HTTP 400, which must reach the partner as 1008
        // with invalid_transaction_id.
        val (_, listener) = triggerTransaction("no-such-txn")
        assertEquals(Triple(1008, "invalid_transaction_id", null), listener.error)
    }

    @Test
    fun aStatusWithoutATransactionReachesThePartnerAsAnApiError() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val listener = PartnerListener()
        // The state is built by hand, so handleTransactionResponse can be fed a success whose data
        // holds no transaction.
        val state = TriggerTransactionState(host, "empty-txn", host.getSharedPreferences("prirovia_gateway", Context.MODE_PRIVATE), null, listener)
        handleTransactionResponse(ApiResult.Success(BaseReponseDataModel(null)), state)
        assertEquals(Triple(2000, "api_error", null), listener.error)
    }

    @Test
    fun anotherHttpErrorFlagsAnInternalErrorAndCallsNoListener() {
        // For this id, the test requires neither listener callback to run and only the
        // repository's internalErrorOccurred flag to be set.
        val (_, listener) = triggerTransaction("busy-txn")
        assertTrue(services.repository.internalErrorOccurred)
        assertNull(listener.error)
        assertNull(listener.success)
    }

    @Test
    fun connectedUserOnConnectIsDoneAtOnceUnderANewAuthId() {
        // With the session already connected, a CONNECT transaction must end at once with success.
        services.session.setConnected(true)
        val mixpanel = RecordingMixpanel(RuntimeEnvironment.getApplication())
        val (host, listener) = triggerTransaction("connect-txn", mixpanel)
        awaitUntil { listener.success != null }
        assertEquals(PriroviaGatewaySdk.Result.CONNECT, listener.success!!.first)
        assertEquals("connect-txn", services.repository.transactionStatus!!.transaction.transactionId)
        val prefs = host.getSharedPreferences("prirovia_gateway", Context.MODE_PRIVATE)
        // The auth id from the served status must be saved in the prirovia_gateway preferences and
        // become Mixpanel's distinct id; the session's device id goes into the super properties.
        assertEquals("auth-7", prefs.getString("authId", null))
        assertEquals(services.session.deviceId, mixpanel.superProperties.getString("device_id_sc"))
        assertEquals("auth-7", mixpanel.distinctId)
    }

    @Test
    fun disconnectedUserIsMarkedSoAndTheTransactionCarriesOn() {
        services.session.setConnected(true)
        val mixpanel = RecordingMixpanel(RuntimeEnvironment.getApplication())
        // The distinct id before the trigger is kept, so the test can see that identifying under a
        // new auth id changed it.
        val anonymousId = mixpanel.distinctId
        val (host, _) = triggerTransaction("mf-import-txn", mixpanel)
        assertNotEquals("a new auth id resets Mixpanel", anonymousId, mixpanel.distinctId)
        // The session must now be disconnected, its distinctId must follow Mixpanel's, and the
        // last tracked event must be the trigger event.
        assertFalse(services.session.isConnected())
        assertEquals(mixpanel.distinctId, services.session.distinctId)
        assertEquals("SDK - Transaction triggered", mixpanel.tracked.last().first)
        // The transaction then carries on to MFHoldingsActivity, started from the host.
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(MFHoldingsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun playServicesAreMissingHere() {
        // Clearing the log means only lines from this check are searched.
        ShadowLog.clear()
        // Robolectric provides no Google Play services, so the check must return false and log the
        // reason under SCGateway.
        assertFalse(RuntimeEnvironment.getApplication().checkPlayServices())
        assertTrue(ShadowLog.getLogsForTag("SCGateway").any { it.msg.contains("does not have Google Apis") })
    }
}
