/*
 * Holds one shared delegate and hands the SDK's calls to it. setup must run first: it builds the
 * delegate from the config, runs the delegate's setup on an IO coroutine and reports the result to
 * the listener on the main thread. The four flow methods tag the caller's ScLoanInfo with an
 * intent and pass it to trigger. trigger records it as the current info, fails at once if setup
 * never ran, and otherwise runs the delegate in the activity's lifecycle scope. registerEvent adds
 * the gateway name, SDK metadata and the current interaction token to analytics events.
 */
package com.prirovia.loans.core.external

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.loans.core.internal.ScConstants
import com.prirovia.loans.core.internal.ScLoanDelegate
import com.prirovia.loans.core.internal.ScLoanDelegateContract
import com.prirovia.loans.core.internal.ScLoanInfoInternal
import com.prirovia.loans.core.internal.helpers.ActivityLifecycleOwnerWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton entry point of the prirovia loans SDK, deferring the work to the internal delegate
 */
object ScLoan : ScLoanContract {

    /**
     * Assigned only in setup, so isInitialized() is false until setup has been called at least
     * once.
     */
    private lateinit var scLoanDelegate: ScLoanDelegateContract

    /**
     * Written by trigger before its init check, so even a call that fails with SDK_INIT_ERROR
     * replaces the interactionToken reported by registerEvent.
     */
    private var currentScLoanInfo: ScLoanInfoInternal? = null

    override fun setup(config: ScLoanConfig, listener: ScLoanResultContract<ScLoanSuccess>) {

        // Each setup call replaces the delegate, so later flows use the newest config.
        scLoanDelegate = ScLoanDelegate(config)

        // This scope is not tied to any lifecycle, so the listener is still called after the
        // caller's screen is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val response = scLoanDelegate.setup()

            withContext(Dispatchers.Main) {
                when (response) {
                    is ScLoanSuccess -> {
                        listener.onSuccess(response)
                    }
                    is ScLoanError -> {
                        listener.onFailure(response)
                    }
                }
            }
        }

    }

    override fun apply(
        activity: Activity,
        config: ScLoanInfo,
        listener: ScLoanResultContract<ScLoanSuccess>
    ) {
        val scLoanInfoInternal = config.toInternal(ScConstants.ScLoanIntent.LOAN_APPLICATION)
        trigger(activity, scLoanInfoInternal, listener)
    }

    override fun service(
        activity: Activity,
        config: ScLoanInfo,
        listener: ScLoanResultContract<ScLoanSuccess>
    ) {
        val scLoanInfoInternal = config.toInternal(ScConstants.ScLoanIntent.SERVICE)
        trigger(activity, scLoanInfoInternal, listener)
    }

    override fun withdraw(
        activity: Activity,
        config: ScLoanInfo,
        listener: ScLoanResultContract<ScLoanSuccess>
    ) {
        val scLoanInfoInternal = config.toInternal(ScConstants.ScLoanIntent.WITHDRAW)
        trigger(activity, scLoanInfoInternal, listener)
    }

    override fun pay(
        activity: Activity,
        config: ScLoanInfo,
        listener: ScLoanResultContract<ScLoanSuccess>
    ) {
        val scLoanInfoInternal = config.toInternal(ScConstants.ScLoanIntent.PAYMENT)
        trigger(activity, scLoanInfoInternal, listener)
    }

    private fun trigger(
        activity: Activity,
        scLoanInfo: ScLoanInfoInternal,
        listener: ScLoanResultContract<ScLoanSuccess>
    ) {

        currentScLoanInfo = scLoanInfo

        if (!isInitialized()) {
            listener.onFailure(ScConstants.ScNativeError.SDK_INIT_ERROR.scLoansError)
            return
        }
        // AppCompatActivity is already a LifecycleOwner, and a plain Activity is wrapped so it has
        // a lifecycleScope too.
        val activityLifecycleOwner: LifecycleOwner = if (activity is AppCompatActivity) {
            activity
        } else {
            ActivityLifecycleOwnerWrapper(activity)
        }
        activityLifecycleOwner.lifecycleScope.launch {

            val response = scLoanDelegate.trigger(activity, scLoanInfo)

            withContext(Dispatchers.Main) {
                when (response) {
                    is ScLoanSuccess -> {
                        listener.onSuccess(response)
                    }
                    is ScLoanError -> {
                        listener.onFailure(response)
                    }
                }
            }
        }
    }

    private fun isInitialized(): Boolean {
        return this::scLoanDelegate.isInitialized
    }

    /**
     * Unlike getCurrentGatewayName, this has no init check, so setup must have run before it is
     * called.
     */
    internal fun getCurrentEnvironment(): ScLoanEnvironment{
       return scLoanDelegate.config.environment
    }

    internal fun getCurrentGatewayName(): String? {
        return if (isInitialized()) scLoanDelegate.config.gatewayName else null
    }


    /**
     * Writes the extra keys into the caller's own map and replaces any values the caller stored
     * under those names. A null mixpanel does nothing.
     */
    fun registerEvent(mixpanel: MixpanelAPI?, eventName: String, additionalProps: HashMap<String, Any?>) {
        mixpanel?.let { pixel ->
            additionalProps["gatewayName"] = getCurrentGatewayName()
            additionalProps["SDK version"] = ScConstants.version
            additionalProps["SDK type"] = ScConstants.sdkType
            additionalProps["SDK module"] = ScConstants.sdkModule
            additionalProps["interactionToken"] = currentScLoanInfo?.interactionToken


            val data = JSONObject()
            // JSONObject.put with a null value removes the key, so before setup the event carries
            // no gatewayName at all.
            for ((key, value) in additionalProps) {
                data.put(key, value)
            }

            // A failure in tracking is printed rather than thrown, so analytics cannot break the
            // calling flow.
            try {
                pixel.track(eventName, data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
