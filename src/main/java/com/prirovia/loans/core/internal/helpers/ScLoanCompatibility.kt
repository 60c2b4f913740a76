package com.prirovia.loans.core.internal.helpers

import android.content.pm.PackageManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.prirovia.loans.core.internal.extensions.defaultBrowser
import com.prirovia.loans.core.internal.extensions.getAllBrowsers
import com.prirovia.loans.core.internal.extensions.getBrowsersWithCTSupport
import com.prirovia.loans.core.internal.extensions.getPackageNameSafe
import com.prirovia.loans.core.internal.extensions.isAppInstalled

/**
 * Decides which browser opens an interaction. The recommended and blacklisted lists come from the
 * gateway config at setup; a blacklisted browser is never preferred.
 */
internal object ScLoanCompatibility {

    data class BrowserInfo(
        @SerializedName("packageName") val packageName: String,
        @SerializedName("name") val name: String?
    )

    var recommendedBrowsers: List<BrowserInfo> = emptyList()

    var blacklistedBrowsers: List<BrowserInfo> = emptyList()

    /**
     * The browser asked for when no preferred Custom Tabs browser is installed
     */
    fun getDefaultCustomTabServiceBrowser(): BrowserInfo = BrowserInfo("com.android.chrome", "Chrome")

    fun getInfo(pm: PackageManager): CompatibilityInfo {
        val blacklisted = blacklistedBrowsers.map { it.packageName }.toSet()
        return CompatibilityInfo(
            defaultBrowser = pm.defaultBrowser()?.getPackageNameSafe()?.takeIf { it.isNotEmpty() },
            allBrowsers = pm.getAllBrowsers().map { it.getPackageNameSafe() },
            ctBrowsers = pm.getBrowsersWithCTSupport().map { it.getPackageNameSafe() }
                .filter { it.isNotEmpty() && it !in blacklisted },
            installedRecommendedBrowsers = recommendedBrowsers.map { it.packageName }
                .filter { it !in blacklisted && pm.isAppInstalled(it) }
        )
    }

    class CompatibilityInfo(
        val defaultBrowser: String?,
        val allBrowsers: List<String>,
        val ctBrowsers: List<String>,
        val installedRecommendedBrowsers: List<String>
    ) {
        /**
         * The default browser when it serves Custom Tabs, else the first recommended one that does,
         * else any Custom Tabs browser; null when none serves them
         */
        fun preferredCTBrowser(): String? {
            return defaultBrowser?.takeIf { it in ctBrowsers }
                ?: installedRecommendedBrowsers.firstOrNull { it in ctBrowsers }
                ?: ctBrowsers.firstOrNull()
        }

        val shouldUseExternalBrowser: Boolean
            get() = preferredCTBrowser() == null

        /**
         * JSON handed to the partner when no browser can open the interaction
         */
        fun partnerResponseMapOfRecommendedBrowsers(): String {
            return Gson().toJson(hashMapOf("recommendedBrowsers" to recommendedBrowsers))
        }

        fun toMap(): Map<String, Any?> = mapOf(
            "default_browser" to defaultBrowser,
            "all_browsers" to allBrowsers.joinToString(),
            "custom_tab_browsers" to ctBrowsers.joinToString(),
            "preferred_custom_tab_browser" to preferredCTBrowser(),
            "use_external_browser" to shouldUseExternalBrowser
        )
    }
}
