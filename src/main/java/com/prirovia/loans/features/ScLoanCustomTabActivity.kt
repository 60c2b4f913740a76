/*
 * Opens a URL in a custom tab or an external browser and hands the result of the redirect back to
 * a suspended caller. launchAsync stores the caller's continuation and the url in companion maps
 * under a key carried in the intent extra, then starts this activity. The activity reads the url
 * back and moves through Init, InteractionLaunched and InteractionComplete in a LiveData observed
 * in onCreate. A redirect intent in onNewIntent, a hidden tab seen once the screen is in front
 * again, or a failed launch ends the flow. The finish methods resume the continuation and clear
 * both map entries.
 */
package com.prirovia.loans.features

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.getMixpanel
import com.prirovia.loans.core.internal.PlatformResponse
import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.core.internal.extensions.launch
import com.prirovia.loans.core.internal.extensions.log
import com.prirovia.loans.core.internal.extensions.toPlatformResponse
import com.prirovia.loans.core.internal.helpers.ScLoanCompatibility
import com.prirovia.loans.databinding.ActivityScLoanCustomTabBinding
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ScLoanCustomTabActivity : AppCompatActivity() {

    companion object {
        private const val ACTIVITY_IDENTIFIER = "ACTIVITY_IDENTIFIER"

        // ---
        //
        // Continuation Maps
        //
        // ---

        private val asyncMap by lazy { HashMap<Int, Continuation<PlatformResponse?>>() }
        /**
         * Stores each pending url under the same key as asyncMap, and both entries are dropped
         * together on finish; the maps live in the companion, so they outlive any single activity
         * instance.
         */
        private val props by lazy { HashMap<Int, String>() }

        // ---
        //
        // External Activity Launch
        //
        // ---

        suspend fun launchAsync(activity: Activity, url: String): PlatformResponse? =
            suspendCoroutine { continuation ->
                val intent = Intent(activity, ScLoanCustomTabActivity::class.java)
                // The key is read back through the intent extra; if the extra is missing, the
                // getter yields -1 and the map lookups find nothing.
                val identifier = intent.hashCode()
                // Stored before startActivity so the entry already exists when the new activity
                // reads it.
                asyncMap[identifier] = continuation
                props[identifier] = url
                intent.putExtra(ACTIVITY_IDENTIFIER, identifier)
                // The suspended call resumes only when this activity calls one of its finish
                // methods.
                activity.startActivity(intent)
            }
    }

    // ---
    //
    // View Binding
    //
    // ---

    private val binding by lazy { ActivityScLoanCustomTabBinding.inflate(layoutInflater) }

    // ---
    //
    // State
    //
    // ---

    sealed class State {
        /**
         * A null url makes the observer finish at once, which resumes the caller with null.
         */
        data class Init(val url: String? = null) : State()
        data class InteractionLaunched(
            val didLaunchSucceed: Boolean,
            val didUseExternalBrowser: Boolean
        ) : State()
        /**
         * With a null response the caller gets null; otherwise the caller gets this response.
         */
        data class InteractionComplete(val platformResponse: PlatformResponse? = null) : State()
    }

    /**
     * Starts as null, which the observer's else branch ignores.
     */
    private val state = MutableLiveData<State?>(null)

    // ---
    //
    // MIXPANEL
    //
    // ---

    private val mixpanel: MixpanelAPI by lazy { ScLoan.getMixpanel(this) }

    // ---
    //
    // Lifecycle callbacks
    //
    // ---

    private val identifier: Int get() = intent.getIntExtra(ACTIVITY_IDENTIFIER, -1)
    /**
     * Becomes null once a finish method has removed the entry.
     */
    private val url: String? get() = props[identifier]

    private fun launch(url: String) {
        val compatibilityInfo = ScLoanCompatibility.getInfo(packageManager)
        if (compatibilityInfo.shouldUseExternalBrowser) {
            // On this path no navigation events are observed, so tabHidden stays false and a
            // result only arrives through onNewIntent.
            val didSucceed = Uri.parse(url).launch(this)
            state.value = State.InteractionLaunched(didSucceed, true)
        } else {
            lifecycleScope.launch {
                val customTabsApi = ScCustomTabsApi.create(this@ScLoanCustomTabActivity)
                withContext(Dispatchers.Main) {
                    customTabsApi.launchUrl(url)
                    // This path always reports a successful launch, so the no-browser error is
                    // never raised from here.
                    state.value = State.InteractionLaunched(true, false)
                }
                customTabsApi.navigationEventFlow.observe(this@ScLoanCustomTabActivity) { event ->
                    if (event == CustomTabsCallback.TAB_HIDDEN) {
                        // The tab is also hidden when the user leaves the app or the redirect is on its
                        // way, which reaches onNewIntent before onResume: it is a user cancellation only
                        // once this screen is in front again without a redirect.
                        tabHidden = true
                        // If the screen is not resumed yet, onResume makes the same check later.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) cancelIfNoRedirect()
                    }
                }
            }
        }
    }

    /**
     * Once set, every later onResume runs the cancellation check.
     */
    private var tabHidden = false

    private fun cancelIfNoRedirect() {
        // Keeps a redirect result from being overwritten: when onNewIntent has already set
        // InteractionComplete before onResume, nothing changes here.
        if (state.value !is State.InteractionComplete) {
            state.value = State.InteractionComplete(PlatformResponse(ScConstants.ScError.USER_CANCELLED))
        }
    }

    override fun onResume() {
        super.onResume()
        if (tabHidden) cancelIfNoRedirect()
    }

    override fun finish() {
        // A second finish finds no continuation, because the entry was removed, so the caller is
        // never resumed twice.
        asyncMap[identifier]?.resume(null)
        asyncMap.remove(identifier)
        props.remove(identifier)
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(binding.root)
        super.onCreate(savedInstanceState)
        state.observe(this) { state ->
            when (state) {
                is State.Init -> {
                    (state.url)?.let {
                        launch(state.url)
                    } ?: run {
                        finish()
                    }
                }
                is State.InteractionLaunched -> {
                    // Logged first: finish drops the url.
                    mixpanel.let {
                        ScLoan.registerEvent(
                            it,
                            ScConstants.MixPanel.EVENT_LOANS_PLATFORM_LAUNCHED,
                            additionalProps = hashMapOf("url" to url)
                        )
                    }

                    if (!state.didLaunchSucceed) {
                        // The error carries a map of recommended browsers taken from the same
                        // compatibility check that chose the launch path.
                        val response = ScConstants.ScError.NO_COMPATIBLE_BROWSERS_FOUND.getScLoanErrorWithData(
                            data = ScLoanCompatibility.getInfo(packageManager)
                                .partnerResponseMapOfRecommendedBrowsers()
                        )
                        // This also clears the map entries, so url reads null afterwards.
                        finish(response)
                    }
                }
                is State.InteractionComplete -> {
                    state.platformResponse?.let {
                        finish(state.platformResponse)
                    } ?: run {
                        finish()
                    }
                }

                else -> {}
            }
        }
        // The observer above acts on this first state and starts the launch; a screen recreated
        // while the tab is open waits for its redirect instead of launching again.
        if (savedInstanceState == null) state.value = State.Init(url)
    }

    /**
     * The redirect reaches this already running activity as a new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            intent.log()
            val response = intent.toPlatformResponse()
            // Set before onResume runs, so the cancellation check there finds the flow already
            // complete.
            state.value = State.InteractionComplete(response)
        } else {
            // A null response leads the observer to finish with a null result.
            state.value = State.InteractionComplete()
        }
        super.onNewIntent(intent)
    }

    // ---
    //
    // Utility functions for close function calls
    //
    // ---

    private fun finish(exception: Exception) {
        // Makes the caller's suspended launchAsync throw this exception instead of returning.
        asyncMap[identifier]?.resumeWithException(exception)
        asyncMap.remove(identifier)
        props.remove(identifier)
        overridePendingTransition(0, 0)
        super.finish()
    }

    private fun finish(response: PlatformResponse) {
        // The caller's launchAsync returns this response.
        asyncMap[identifier]?.resume(response)
        asyncMap.remove(identifier)
        props.remove(identifier)
        overridePendingTransition(0, 0)
        super.finish()
    }
}
