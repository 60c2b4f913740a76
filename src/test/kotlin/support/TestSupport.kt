/*
 * Shared helpers for the Robolectric tests: a lazily started backend, a wait loop that drives the
 * main looper, and browser installation. A browser can be installed with or without a Custom Tabs
 * service; with one, tests can reach the session callback. Tests call awaitUntil wherever SDK work
 * is asynchronous, so that looper tasks and HTTP replies from background threads get time to land.
 */
package support

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsService
import backend.GatewayBackend
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** One backend replacement for the whole run, which the SDKs reach through their URL setting */
val backend: GatewayBackend by lazy {
    // The lazy holder starts the server once per test process, on first access, and sets the URL
    // property before returning it.
    GatewayBackend().start().also { System.setProperty("prirovia.gateway.url", it.baseUrl) }
}

/** Runs the main looper, its clock included, until the condition holds */
fun awaitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, while each pass also moves the looper's clock on by 100 ms,
    // so delayed tasks come due quickly.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The condition is checked before each pass, so a condition that already holds returns at
        // once; a timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The short sleep gives background threads, such as HTTP calls to the backend, time to
        // post their results.
        Thread.sleep(5)
    }
}

/**
 * Runs the main looper forward by the duration's milliseconds, running every task that falls due.
 */
fun idleFor(duration: Duration) = ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)

/** Installs a browser; with Custom Tabs its service is bound to a session that tests can drive */
fun installBrowser(packageName: String, customTabs: Boolean): FakeCustomTabsService? {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply { this.packageName = packageName })
    // Resolving http ACTION_VIEW intents to an activity of this package is what makes it count as
    // a browser.
    pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Browser" }
    })
    // A plain browser gets no Custom Tabs service, and there is no service to return.
    if (!customTabs) return null
    pm.addResolveInfoForIntent(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { this.packageName = packageName; name = "$packageName.TabsService" }
    })
    val service = FakeCustomTabsService()
    // Binding to this component hands back the given binder, so a bind to the package's tabs
    // service gets this object.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        ComponentName(packageName, "$packageName.TabsService"), service
    )
    return service
}

/** A browser's Custom Tabs service: it keeps the session's callback so tests can send tab events */
class FakeCustomTabsService : ICustomTabsService.Stub() {
    var callback: ICustomTabsCallback? = null

    /**
     * newSession is the only method that keeps state; a later session's callback replaces an
     * earlier one, so after a reconnect tests drive the newest session.
     */
    override fun newSession(cb: ICustomTabsCallback): Boolean { callback = cb; return true }
    override fun newSessionWithExtras(cb: ICustomTabsCallback, extras: Bundle?) = newSession(cb)
    /**
     * The remaining methods give fixed answers and have no effect.
     */
    override fun warmup(flags: Long) = true
    override fun mayLaunchUrl(cb: ICustomTabsCallback?, url: Uri?, extras: Bundle?, others: MutableList<Bundle>?) = true
    override fun extraCommand(name: String?, args: Bundle?): Bundle? = null
    override fun updateVisuals(cb: ICustomTabsCallback?, bundle: Bundle?) = true
    override fun requestPostMessageChannel(cb: ICustomTabsCallback?, origin: Uri?) = false
    override fun requestPostMessageChannelWithExtras(cb: ICustomTabsCallback?, origin: Uri?, extras: Bundle?) = false
    override fun postMessage(cb: ICustomTabsCallback?, message: String?, extras: Bundle?) = 0
    override fun validateRelationship(cb: ICustomTabsCallback?, relation: Int, origin: Uri?, extras: Bundle?) = false
    override fun receiveFile(cb: ICustomTabsCallback?, uri: Uri?, purpose: Int, extras: Bundle?) = false
    override fun isEngagementSignalsApiAvailable(cb: ICustomTabsCallback?, extras: Bundle?) = false
    override fun setEngagementSignalsCallback(cb: ICustomTabsCallback?, signals: IBinder?, extras: Bundle?) = false
}
