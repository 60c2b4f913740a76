/*
 * Extension helpers for ScLoanDelegate that fetch the advertising ID off the main thread and
 * register Mixpanel super properties.
 */
package com.prirovia.loans.core.internal

import android.app.Activity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.loans.core.internal.extensions.checkPlayServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScLoanDelegate.getAdvertisingId(activity: Activity): String? {
    // Runs on the IO dispatcher because the Play Services ID lookup blocks.
    return withContext(Dispatchers.IO) {
        try {
            // Gives three results: the ID, an empty string without Play Services, or null on any
            // failure.
            if (activity.applicationContext.checkPlayServices()) {
                AdvertisingIdClient.getAdvertisingIdInfo(activity).id
            } else {
                ""
            }
        } catch (ignore: Throwable) {
            null
        }
    }
}

internal fun ScLoanDelegate.registerMixpanelSuperProps(
    mixpanel: MixpanelAPI?,
    superProps: Map<String, Any?>?
) {
    // Does nothing when either argument is null, and a registration error is only printed.
    if (superProps != null && mixpanel != null) {
        try {
            mixpanel.registerSuperPropertiesMap(superProps)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
