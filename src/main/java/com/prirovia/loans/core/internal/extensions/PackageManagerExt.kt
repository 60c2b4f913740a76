/*
 * Queries the PackageManager about browsers and installed apps. A generic http VIEW intent finds
 * the default browser and all browsers, while a Custom Tabs connection intent finds browser
 * services that support Custom Tabs. Package names are read from whichever info block a
 * ResolveInfo has set. isAppInstalled and getAllBrowsers turn exceptions into false or an empty
 * list.
 */
package com.prirovia.loans.core.internal.extensions

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION

private const val TAG = "PackageManagerExt"

/**
 * A bare http URI with no host matches browsers generally rather than a particular site.
 */
private val browserIntent = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("http://")
)

private val customTabsIntent = Intent(ACTION_CUSTOM_TABS_CONNECTION)

internal fun PackageManager.defaultBrowser(): ResolveInfo? {
    // MATCH_DEFAULT_ONLY limits matches to activities declaring the default category.
    return resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
}

internal fun ResolveInfo.getPackageNameSafe(): String {
    // Activity matches fill activityInfo while Custom Tabs service matches fill serviceInfo, so
    // each is tried in turn. The empty string means no package name was found.
    return activityInfo?.packageName ?: (serviceInfo?.applicationInfo?.packageName
        ?: providerInfo?.packageName) ?: ""
}


internal fun PackageManager.isAppInstalled(packageName: String): Boolean {
    return try {
        val packageInfo = getPackageInfo(packageName, PackageManager.GET_META_DATA)
        // Reaching this line means the lookup succeeded; an unknown package throws and lands in
        // the catch.
        Log.d(TAG, "isAppInstalled: versionName : ${packageInfo.versionName}")
        true // package exists we got info about it
    } catch (e: Exception) {
        false // package does not exists any exception
    }
}

internal val CUSTOM_TABS_INTENT = Intent(ACTION_CUSTOM_TABS_CONNECTION)

internal fun PackageManager.getAllBrowsers(): List<ResolveInfo> {
    return try {
        queryIntentActivities(
            browserIntent,
            PackageManager.MATCH_ALL
        )
    } catch (e: Exception) {
        emptyList()
    }
}

internal fun PackageManager.getBrowsersWithCTSupport(): List<ResolveInfo> {
    // API 33 introduced the ResolveInfoFlags overload; older versions take plain int flags.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        queryIntentServices(
            CUSTOM_TABS_INTENT,
            PackageManager.ResolveInfoFlags.of(0)
        )
    } else {
        queryIntentServices(
            CUSTOM_TABS_INTENT, 0
        )
    }
}
