/*
 * Tests the loans SDK's public ScLoan calls on Robolectric against the local backend. Recorder
 * holds the one response each call gives. run chains setup, the call, the processor activity and,
 * when the processor starts one, the custom tab activity, whose controller goes to a block that
 * plays the browser. installBrowser decides what the package manager offers: no browser, a plain
 * one, or one with a Custom Tabs service whose callback lets tests send tab events. Redirects back
 * into the app are new intents to the SDK's scheme, with success, code and message in the query.
 */
package com.prirovia.loans

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import com.mixpanel.android.mpmetrics.RecordingMixpanel
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.ScLoanConfig
import com.prirovia.loans.core.external.ScLoanError
import com.prirovia.loans.core.external.ScLoanInfo
import com.prirovia.loans.core.external.ScLoanResultContract
import com.prirovia.loans.core.external.ScLoanSuccess
import com.prirovia.loans.core.external.ScLoansResponse
import com.prirovia.loans.core.internal.helpers.ScLoanCompatibility
import com.prirovia.loans.features.ScLoanCustomTabActivity
import com.prirovia.loans.features.ScLoanProcessorActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import support.awaitUntil
import support.backend
import support.installBrowser

/**
 * Keeps whichever of success or failure arrives; await drives the looper until one does and throws
 * after awaitUntil's timeout.
 */
class Recorder : ScLoanResultContract<ScLoanSuccess> {
    var result: ScLoansResponse? = null
    override fun onSuccess(response: ScLoanSuccess) { result = response }
    override fun onFailure(error: ScLoanError) { result = error }
    fun await(): ScLoansResponse { awaitUntil { result != null }; return result!! }
}

@RunWith(RobolectricTestRunner::class)
class ScLoanTest {

    private lateinit var host: AppCompatActivity

    @Before
    fun setUp() {
        // Touching backend starts the server and sets the URL property before any SDK call; each
        // test then gets a fresh host activity.
        backend
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /**
     * Every flow calls setup first, so the SDK is configured before apply, pay, service or
     * withdraw.
     */
    private fun setupSdk(): ScLoansResponse = Recorder().also { ScLoan.setup(ScLoanConfig("acme"), it) }.await()

    /** Runs the processor that the call starts; the custom tab activity too when it is opened */
    private fun run(call: (Recorder) -> Unit, onTab: (ActivityController<ScLoanCustomTabActivity>) -> Unit = {}): Pair<ScLoanProcessorActivity, ScLoansResponse> {
        setupSdk()
        val recorder = Recorder().also(call)
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val processor = Robolectric.buildActivity(ScLoanProcessorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The processor either answers on its own, as pay and the error cases do, or starts the
        // tab activity; the loop waits for whichever comes first.
        awaitUntil { recorder.result != null || shadowOf(processor).peekNextStartedActivity() != null }
        // The tab activity is built and handed to onTab only when no result has come yet, using
        // the processor's recorded intent.
        if (recorder.result == null) {
            onTab(Robolectric.buildActivity(ScLoanCustomTabActivity::class.java, shadowOf(processor).nextStartedActivity).setup())
        }
        // await then waits for the result that the tab or the processor sends.
        return processor to recorder.await()
    }

    private fun redirect(tab: ActivityController<ScLoanCustomTabActivity>, query: String) {
        // newIntent hands the redirect to the existing tab activity, as a browser's return to the
        // app would.
        tab.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirovialoans://redirect?$query")))
    }

    @Test
    fun setupReportsVersionAndKeepsTheGatewayBrowserLists() {
        // setup's success data is a JSON string holding the SDK's version name and version code.
        val response = setupSdk()
        assertTrue(response is ScLoanSuccess)
        assertEquals("2.1.4", JSONObject(response.data!!).getString("version"))
        assertEquals(49, JSONObject(response.data!!).getInt("versionCode"))
        // The recommended and blacklisted browser lists come from the gateway config that the
        // backend serves.
        assertEquals("com.android.chrome", ScLoanCompatibility.recommendedBrowsers.first().packageName)
        assertEquals("com.example.lockedbrowser", ScLoanCompatibility.blacklistedBrowsers.single().packageName)
    }

    @Test
    fun interactionBeforeSetupFailsWithInitError() {
        // Clearing the private static scLoanDelegate by reflection undoes setup from earlier
        // tests, so pay meets an SDK that is not set up.
        ScLoan::class.java.getDeclaredField("scLoanDelegate").apply { isAccessible = true }.set(null, null)
        val recorder = Recorder()
        ScLoan.pay(host, ScLoanInfo("pay-token"), recorder)
        // The result is read without awaiting, so the failure must arrive synchronously.
        assertEquals(3004, recorder.result!!.code)
    }

    @Test
    fun applyShowsLenderCardOpensCustomTabAndRelaysTheRedirect() {
        // Installing a browser with Custom Tabs makes binds reach FakeCustomTabsService, so a
        // non-null callback shows that a session was made.
        val service = installBrowser("com.android.chrome", customTabs = true)!!
        var tabIntent: Intent? = null
        val (processor, response) = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }) { tab ->
            awaitUntil { shadowOf(tab.get()).peekNextStartedActivity() != null }
            tabIntent = shadowOf(tab.get()).nextStartedActivity
            assertTrue(service.callback != null)
            // A successful redirect must end the call with ScLoanSuccess.
            redirect(tab, "success=true&code=200&message=approved")
        }
        // Before the tab opens, the processor must show the loader card with the lender's name.
        val binding = processor.findViewById<View>(R.id.scLoaderCard)
        assertEquals(View.VISIBLE, binding.visibility)
        assertEquals("Taking you to Lendwise", processor.findViewById<android.widget.TextView>(R.id.tvRedirectingToLender).text)
        // The browser intent must target the Custom Tabs package and open the lender page from the
        // interaction's data.
        assertEquals("com.android.chrome", tabIntent!!.`package`)
        assertEquals("https://lender.example/apply?session=42", tabIntent!!.dataString)
        assertTrue(response is ScLoanSuccess)
        // The redirect's message must be posted back to the backend as the interaction status for
        // that token.
        assertEquals("approved", backend.postedStatuses["apply-token"]!!["message"].asString)
    }

    @Test
    fun applyUsesTheExternalBrowserWhenNoneServesCustomTabs() {
        // Without a Custom Tabs service, the tab activity must fall back to a plain ACTION_VIEW
        // intent with no package, leaving the choice to the system.
        installBrowser("org.mozilla.firefox", customTabs = false)
        var opened: Intent? = null
        val (_, response) = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }) { tab ->
            opened = shadowOf(tab.get()).nextStartedActivity
            redirect(tab, "success=false&code=4220&message=offer_declined")
        }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals(null, opened!!.`package`)
        // A failed redirect passes its code and message on as the failure's.
        assertEquals(4220 to "offer_declined", response.code to response.message)
    }

    @Test
    fun payPostsToTheInteractionUrlAndReturnsTheStatusAnswer() {
        // pay opens no tab: the backend records the token when the interaction URL is posted to,
        // and answers a status without a code with 200 once it has done so.
        val (_, response) = run({ ScLoan.pay(host, ScLoanInfo("pay-token"), it) })
        assertTrue("pay-token" in backend.executedInteractions)
        assertTrue(response is ScLoanSuccess)
        assertEquals("pay-token", JSONObject(response.data!!).getString("interactionToken"))
    }

    @Test
    fun wrongIntentAndHttpErrorsReachTheListener() {
        // The service and withdraw error paths must give 4004 and 2000, and an expired token's
        // code, message and data must pass through unchanged.
        assertEquals(4004, run({ ScLoan.service(host, ScLoanInfo("apply-token"), it) }).second.code)
        assertEquals(2000, run({ ScLoan.withdraw(host, ScLoanInfo("failing-token"), it) }).second.code)
        val expired = run({ ScLoan.withdraw(host, ScLoanInfo("expired-token"), it) }).second
        assertEquals(4031 to "interaction_expired", expired.code to expired.message)
        assertEquals("2026-01-01", JSONObject(expired.data!!).getString("expiredAt"))
    }

    @Test
    fun backPressAndAHiddenTabAreUserCancellations() {
        setupSdk()
        val recorder = Recorder()
        // This flow is driven by hand, so the back press comes before any tab exists.
        ScLoan.apply(host, ScLoanInfo("apply-token"), recorder)
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val processor = Robolectric.buildActivity(ScLoanProcessorActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // A back press on the processor must give 1012.
        processor.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1012, recorder.await().code)
        processor.destroy()

        val service = installBrowser("com.android.chrome", customTabs = true)!!
        val hidden = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }) { _ ->
            awaitUntil { service.callback != null }
            // TAB_HIDDEN sent through the session callback with no redirect must give the same
            // 1012.
            service.callback!!.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
        }.second
        assertEquals(1012, hidden.code)
    }

    @Test
    fun aTabHiddenOnTheWayToItsRedirectRelaysTheRedirect() {
        val service = installBrowser("com.android.chrome", customTabs = true)!!
        val response = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }) { tab ->
            awaitUntil { service.callback != null }
            // The browser's service reconnects while the tab is open
            shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.last()
                .onServiceConnected(ComponentName("com.android.chrome", "com.android.chrome.TabsService"), service)
            // Pausing and stopping the tab activity is what the browser covering it does; the
            // hidden event then arrives while it is stopped.
            tab.pause().stop()
            service.callback!!.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
            // Idling runs whatever the hidden event posted before the redirect comes; the test
            // requires that this does not end the call as a cancellation.
            ShadowLooper.idleMainLooper()
            // The redirect intent comes between restart and resume, in the same order as a return
            // from the browser.
            tab.restart()
            redirect(tab, "success=true&code=200&message=approved")
            tab.resume()
        }.second
        assertTrue(response is ScLoanSuccess)
    }

    @Test
    fun recreatedScreensCarryTheInteractionOn() {
        setupSdk()
        val paid = Recorder().also { ScLoan.pay(host, ScLoanInfo("pay-token"), it) }
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        // recreate destroys and rebuilds the processor in the middle of the call, and the pay
        // result must still arrive.
        Robolectric.buildActivity(ScLoanProcessorActivity::class.java, shadowOf(host).nextStartedActivity).setup().recreate()
        assertTrue(paid.await() is ScLoanSuccess)

        installBrowser("org.mozilla.firefox", customTabs = false)
        val applied = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }) { tab ->
            assertTrue(shadowOf(tab.get()).nextStartedActivity != null)
            // After the tab activity is recreated, it must not launch the browser again; only the
            // redirect ends the call.
            tab.recreate()
            assertNull("no second browser launch", shadowOf(tab.get()).nextStartedActivity)
            redirect(tab, "success=true&code=200&message=approved")
        }.second
        assertTrue(applied is ScLoanSuccess)
    }

    @Test
    fun noBrowserGivesTheRecommendedBrowsers() {
        // checkActivities(true) makes Robolectric throw for starts that no installed activity
        // resolves; with no browser installed, the call must give 1014, with recommended browsers
        // in its data.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val response = run({ ScLoan.apply(host, ScLoanInfo("apply-token"), it) }).second
        assertEquals(1014, response.code)
        assertTrue(response.data!!.contains("org.mozilla.firefox"))
    }

    @Test
    fun blacklistedBrowsersAreNeverPreferred() {
        setupSdk()
        // Both installed browsers serve Custom Tabs; the blacklisted one from setup's config must
        // be skipped even though it was installed first.
        installBrowser("com.example.lockedbrowser", customTabs = true)
        installBrowser("org.mozilla.firefox", customTabs = true)
        assertEquals("org.mozilla.firefox", ScLoanCompatibility.getInfo(host.packageManager).preferredCTBrowser())
    }

    @Test
    fun registerEventTracksWithTheSdkProperties() {
        setupSdk()
        val mixpanel = RecordingMixpanel(host)
        // The partner's own "SDK type" must be overwritten by the SDK's value, and gatewayName and
        // SDK module are added.
        ScLoan.registerEvent(mixpanel, "Partner Event", hashMapOf("screen" to "home", "SDK type" to "ios"))
        val (event, props) = mixpanel.tracked.single()
        assertEquals("Partner Event", event)
        assertEquals("home", props.getString("screen"))
        assertEquals("android", props.getString("SDK type"))
        assertEquals("acme", props.getString("gatewayName"))
        assertEquals("loans", props.getString("SDK module"))
    }
}
