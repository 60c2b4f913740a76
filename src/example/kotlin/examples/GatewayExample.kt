/*
 * Runs a mutual fund holdings import end to end under Robolectric from the partner's side. It
 * starts the transaction, builds MFHoldingsActivity from the intent the partner activity started,
 * and then acts as the import page: it runs the import at the backend and posts the closing
 * message through the screen's bridge. Finally it waits until the partner's listener holds a
 * result.
 */
package examples

import android.webkit.WebView
import com.example.WebViewComponent
import com.prirovia.gateway.R
import com.prirovia.gateway.screens.mutualfunds.activity.MFHoldingsActivity
import com.prirovia.gateway.triggerTransaction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.awaitUntil
import support.backend

/** The partner app's part: start an MF holdings import transaction and take its result */
@RunWith(RobolectricTestRunner::class)
class GatewayExample {

    @Test
    fun run() {
        println("backend replacement at ${backend.baseUrl}")
        val (partner, listener) = triggerTransaction("mf-import-txn")
        println("transaction status: ${backend.transactions["mf-import-txn"]}")
        awaitUntil { shadowOf(partner).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent peeked just above, and setup runs onCreate, which
        // registers the bridge and loads the page.
        val screen = Robolectric.buildActivity(MFHoldingsActivity::class.java, shadowOf(partner).nextStartedActivity).setup().get()
        val webView = screen.findViewById<WebView>(R.id.mfHoldingsWebView)
        println("import page: ${shadowOf(webView).lastLoadedUrl}")

        // what the import page does: the import runs at the backend, then the page closes
        backend.runImport("mf-import-txn")
        (shadowOf(webView).getJavascriptInterface(MFHoldingsActivity.BRIDGE_NAME) as WebViewComponent)
            .postMessage("""{"type":"MF_IMPORT_CLOSED"}""")
        awaitUntil { listener.success != null || listener.error != null }
        println("partner's listener got: ${listener.success ?: listener.error}")
    }
}
