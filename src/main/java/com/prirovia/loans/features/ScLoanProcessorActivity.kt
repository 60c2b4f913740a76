/*
 * Runs one partner loan interaction on a translucent screen while a suspending caller waits for
 * the result. launchAsync stores the caller's continuation and loan info in companion maps keyed
 * by the launching intent's hash. The started activity reads them back through the id that the
 * intent carries as an extra. onCreate fetches interaction metadata and checks the requested
 * intent, then either opens the interaction URL in a custom tab or runs it through the view model,
 * and maps the result to a partner response. Every exit goes through a finish overload, which
 * resumes the caller and removes both map entries.
 */
package com.prirovia.loans.features

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.prirovia.loans.R
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.ScLoansResponse
import com.prirovia.loans.core.external.getMixpanel
import com.prirovia.loans.core.internal.PlatformResponse
import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.core.internal.ScLoanInfoInternal
import com.prirovia.loans.databinding.ActivityScLoanProcessorBinding
import com.prirovia.loans.features.viewmodels.ScLoanProcessorViewModel
import com.prirovia.loans.network.LenderConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An activity which fetches the interaction metadata, launches the interaction URL in a custom tab
 * for open platform interactions (or executes it directly otherwise), and relays the user's response to partner.
 *
 * Use [launchAsync] method to call ScLoanProcessorActivity in your sdk
 */
internal class ScLoanProcessorActivity : AppCompatActivity() {

    /**
     * Companion Object is used to launch the activity via [launchAsync].
     *
     * Maintain two maps, [asyncMap] & [props], to store the continuation
     * which returns the response, and the ScLoanInfo object passed
     * by partner respectively.
     *
     * The current hashcode value of the newly created intent, is passed as an extra
     * to the intent this activity is launched with, used to get the continuation and partner props.
     */
    companion object {
        /**
         * Extra key under which the map id travels with the intent.
         */
        private const val ACTIVITY_IDENTIFIER = "ACTIVITY_IDENTIFIER"

        /**
         * Shared by all instances; an entry lives from launchAsync until one of the finish
         * overloads removes it.
         */
        private val asyncMap by lazy { HashMap<Int, Continuation<ScLoansResponse?>>() }

        private val props by lazy { HashMap<Int, ScLoanInfoInternal>() }

        /**
         * Suspends until the started activity finishes. It returns null when no metadata arrives,
         * a response on success, error or back press, or throws whatever the exception handler
         * path passes to finish.
         */
        internal suspend fun launchAsync(activity: Activity, scLoan: ScLoanInfoInternal): ScLoansResponse? {
            return suspendCoroutine { continuation ->
                val intent = Intent(
                    activity,
                    ScLoanProcessorActivity::class.java
                )
                // The hash of this intent keys both maps and is sent as an extra so the new
                // activity can find its entries.
                val hashCode = intent.hashCode()

                asyncMap[hashCode] = continuation
                props[hashCode] = scLoan

                intent.putExtra(ACTIVITY_IDENTIFIER, hashCode)
                activity.startActivity(intent)
                // Passing 0, 0 suppresses the open animation; each finish overload does the same
                // for the close.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    /** Get identifier & scLoanInfoInternal object of the current activity*/
    private val identifier: Int
        get() = intent.getIntExtra(ACTIVITY_IDENTIFIER, -1)
    /**
     * Throws if the entry is missing, for example after a finish has removed it, or when the extra
     * was absent and identifier is -1.
     */
    private val prop: ScLoanInfoInternal
        get() = props[identifier]!!

    private val binding by lazy { ActivityScLoanProcessorBinding.inflate(layoutInflater) }
    private val viewModel by lazy {
        ViewModelProvider(this)[ScLoanProcessorViewModel::class.java]
    }

    private val mixpanel by lazy {
        ScLoan.getMixpanel(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before setContentView and super.onCreate so that the lazily
        // inflated binding uses it.
        setTheme(R.style.Theme_PriroviaTranslucentActivity)

        window.statusBarColor = Color.TRANSPARENT

        setContentView(binding.root)
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            try {
                // lifecycleScope cancels this work when the activity is destroyed, and the catch
                // below sees that as a CancellationException.
                val interactionMetaData = viewModel.getInteractionMetaData(prop)

                // No metadata resumes the caller with null through the plain finish.
                if (interactionMetaData == null) {
                    finish()
                    return@launch
                }

                ScLoan.registerEvent(
                    mixpanel, ScConstants.MixPanel.EVENT_INTERACTION_INITIALISED, hashMapOf(
                        "intent" to interactionMetaData.intent,
                        "lender" to interactionMetaData.lenderName,
                        "url" to interactionMetaData.url,
                        "openPlatform" to interactionMetaData.openPlatform
                    )
                )

                // The requested method intent must equal the one the metadata reports; a mismatch
                // returns the invalid-intent error as the response.
                if (prop.methodIntent.value != interactionMetaData.intent) {
                    finish(ScConstants.ScError.INVALID_INTERACTION_INTENT.scLoansError as ScLoansResponse)
                    return@launch
                }

                val partnerResponse = if (interactionMetaData.openPlatform) {

                    // Only loan applications, compared case-insensitively, swap the generic loader
                    // for the lender card. The lender config may be null, in which case the
                    // layout's own texts stay.
                    if (interactionMetaData.intent.lowercase() == "loan_application") {
                        val lenderConfig =
                            ScLoan.getCurrentEnvironment().getLenderConfig(
                                interactionMetaData.lenderName
                            )
                        updateUI(lenderConfig)
                    }

                    // Open-platform flows wait 3000 ms before opening the tab, and other flows
                    // wait 2000 ms before the direct call; the loader stays on screen during
                    // either wait.
                    delay(3000)
                    ScLoanCustomTabActivity.launchAsync(this@ScLoanProcessorActivity, interactionMetaData.url)
                } else {
                    delay(2000)
                    ScLoan.registerEvent(
                        mixpanel,
                        ScConstants.MixPanel.EVENT_UNITY_API_CALLED,
                        hashMapOf("url" to interactionMetaData.url)
                    )
                    viewModel.executeNonPlatformInteraction(prop, interactionMetaData.url)
                }

                // Both branches yield a PlatformResponse, possibly null, which the view model maps
                // to the partner response.
                relayResponseToPartner(partnerResponse)
            } catch (e: Throwable) {
                // A screen destroyed for a configuration change leaves the caller and its entries to
                // the recreated one. Any other failure above, including the partner-response mapping,
                // resumes the caller with the handler's throwable.
                if (e is CancellationException && isChangingConfigurations) throw e
                finish(viewModel.coroutineExceptionHandler(e))
            }
        }

        // Back press replaces the default close: it passes a USER_CANCELLED failure through the
        // partner mapping, which then finishes the screen.
        onBackPressedDispatcher.addCallback(this) {

            lifecycleScope.launch {
                try {

                    val platformResponse = PlatformResponse(
                        false,
                        ScConstants.ScError.USER_CANCELLED.code,
                        ScConstants.ScError.USER_CANCELLED.message
                    )

                    relayResponseToPartner(platformResponse)
                } catch (e: Throwable) {
                    if (e is CancellationException && isChangingConfigurations) throw e
                    finish(viewModel.coroutineExceptionHandler(e))
                }
            }

        }
    }

    private fun updateUI(lenderConfig: LenderConfig?) {
        // INVISIBLE keeps the generic loader's space in the layout while the card shows.
        binding.scGenericLoader.visibility = View.INVISIBLE
        binding.scLoaderCard.visibility = View.VISIBLE

        if (lenderConfig != null) {
            // A null loader text leaves the text view empty.
            binding.tvRedirectingToLender.text = lenderConfig.loaderTitleText?.loanApplication
            binding.tvRedirectionDescription.text = lenderConfig.loaderDescriptionText?.loanApplication
        }
    }

    suspend fun relayResponseToPartner(platformResponse: PlatformResponse?) {
        val partnerResponse = viewModel.getPartnerResponse(prop, platformResponse)

        // finish touches the activity and resumes the caller, so it runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            finish(partnerResponse)
        }
    }

    override fun finish() {
        // Resumes the caller with null. Every overload removes the entries after resuming, so a
        // later finish call finds no continuation and only closes the screen, and the caller is
        // resumed at most once.
        val continuation = asyncMap[identifier]
        continuation?.resume(null)

        asyncMap.remove(identifier)
        props.remove(identifier)
        overridePendingTransition(0, 0)
        super.finish()
    }

    /**
     * Makes launchAsync throw the given throwable in the caller.
     */
    private fun finish(throwable: Throwable) {
        val continuation = asyncMap[identifier]
        continuation?.resumeWithException(throwable)

        asyncMap.remove(identifier)
        props.remove(identifier)
        overridePendingTransition(0, 0)
        super.finish()
    }

    /**
     * Makes launchAsync return the given response to the caller.
     */
    private fun finish(response: ScLoansResponse) {
        val continuation = asyncMap[identifier]
        continuation?.resume(response)

        asyncMap.remove(identifier)
        props.remove(identifier)
        overridePendingTransition(0, 0)
        super.finish()
    }

}
