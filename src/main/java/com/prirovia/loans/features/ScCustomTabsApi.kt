package com.prirovia.loans.features

import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prirovia.loans.R
import com.prirovia.loans.core.internal.helpers.ScLoanCompatibility
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A Wrapper Class around the obj [ScLoanCompatibility] to have a session based axis to perform its API related stuff.
 *
 * @param mContext the context by which the [ScLoanCompatibility.getInfo]
 * will be invoked to get the preferred CT package(the CT package which the client wants to be preferred)
 * @param session Session to help identified engagement signals helping to launch CT url efficiently
 */
class ScCustomTabsApi private constructor(
    private val mContext: Context,
    private val session: CustomTabsSession?,
    val navigationEventFlow: LiveData<Int?>
) {

    /**
     * Applies the prirovia toolbar colour, close icon and animations to the builder
     */
    private fun priroviaCustomise(builder: CustomTabsIntent.Builder): CustomTabsIntent.Builder{

        val closeButtonIcon =
            BitmapFactory.decodeResource(mContext.resources, R.drawable.baseline_arrow_back_white_24dp)

        builder.enableUrlBarHiding()
        builder.setToolbarColor(ContextCompat.getColor(mContext , R.color.colorTabPrimary))
        builder.setCloseButtonIcon(closeButtonIcon)
        builder.setStartAnimations(mContext , R.anim.slide_in_right , android.R.anim.fade_out)
        builder.setExitAnimations(mContext , R.anim.slide_in_right , android.R.anim.fade_out)
        return builder
    }

    /**
     * Opens the url in a customised Custom Tab of the preferred browser package
     */
    fun launchUrl(url: String){

        // Only a session-based builder ties the tab to the callback that feeds
        // navigationEventFlow.
        val customizedCTIntent = priroviaCustomise(
            if (session != null) CustomTabsIntent.Builder(session) else CustomTabsIntent.Builder()
        ).build()

        customizedCTIntent.apply {

            // Without this the system could pick another browser, which would not match the bound
            // session.
            intent.setPackage(getPreferredCTBrowserPackage(mContext))

            launchUrl(mContext , Uri.parse(url))
        }
    }

    companion object {
        /**
         * Creates new instance of the class
         *
         * @param context See [ScLoanCompatibility.getInfo]
         * @param canSkipServiceConnection if true, no Custom Tabs service is bound and no session is used
         */
        suspend fun create(context: Context,
                           canSkipServiceConnection: Boolean = false): ScCustomTabsApi {

            // The caller stays suspended until a ScCustomTabsApi exists, so without skipping, it
            // resumes only once the Custom Tabs service connects.
            return suspendCoroutine {
                // Starts at null so observers can tell that no navigation event has arrived yet.
                val navigationEventFlowMLiveData = MutableLiveData<Int?>(null)

                if (canSkipServiceConnection) {
                    val api = ScCustomTabsApi(
                        context,
                        null,
                        navigationEventFlowMLiveData
                    )
                    it.resume(
                        api
                    )
                } else {

                    val callback: CustomTabsCallback =  object : CustomTabsCallback() {
                        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                            // postValue can be called from any thread; if several events are
                            // posted before the main thread runs, observers see only the latest.
                            navigationEventFlowMLiveData.postValue(navigationEvent)
                            super.onNavigationEvent(navigationEvent, extras)
                        }
                    }

                    // Binds to the same package that launchUrl later pins with setPackage, so the
                    // session belongs to the browser that opens the tab.
                    val connection = object : CustomTabsServiceConnection() {
                        // A reconnect after a disconnect calls back again; the caller is resumed once.
                        private var resumed = false

                        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                            if (resumed) return
                            resumed = true
                            it.resume(
                                ScCustomTabsApi(context, client.newSession(callback), navigationEventFlowMLiveData)
                            )
                        }

                        override fun onServiceDisconnected(name: ComponentName?) {}
                    }
                    // The binding is released with the screen that made it.
                    if (CustomTabsClient.bindCustomTabsService(context, getPreferredCTBrowserPackage(context), connection)) {
                        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                            override fun onDestroy(owner: LifecycleOwner) = context.unbindService(connection)
                        })
                    }

                }
            }

        }


        /**
         * Uses the default Custom Tabs service browser when no preferred package is found.
         */
        fun getPreferredCTBrowserPackage(context: Context): String{
            return ScLoanCompatibility.getInfo(context.packageManager).preferredCTBrowser() ?:
                ScLoanCompatibility.getDefaultCustomTabServiceBrowser().packageName
        }
    }
}
