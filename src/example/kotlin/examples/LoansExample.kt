/*
 * Walks the loans SDK's setup, apply and pay flows under Robolectric from a bare partner activity.
 * A browser with Custom Tabs support is installed first so one is available. A Recorder captures
 * each operation's result, which the test then awaits. For apply, the test builds each activity
 * the SDK starts in turn, the processor and then the Custom Tab, and ends the tab by delivering
 * the lender's redirect deep link.
 */
package examples

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.prirovia.loans.Recorder
import com.prirovia.loans.core.external.ScLoan
import com.prirovia.loans.core.external.ScLoanConfig
import com.prirovia.loans.core.external.ScLoanInfo
import com.prirovia.loans.features.ScLoanCustomTabActivity
import com.prirovia.loans.features.ScLoanProcessorActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.awaitUntil
import support.backend
import support.installBrowser

/** The partner app's part: set the loans SDK up, apply for a loan in a Custom Tab, then pay */
@RunWith(RobolectricTestRunner::class)
class LoansExample {

    @Test
    fun run() {
        println("backend replacement at ${backend.baseUrl}")
        val partner = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        installBrowser("com.android.chrome", customTabs = true)

        val setup = Recorder().also { ScLoan.setup(ScLoanConfig("acme"), it) }.await()
        println("setup: ${setup.code} ${setup.data}")

        val apply = Recorder().also { ScLoan.apply(partner, ScLoanInfo("apply-token"), it) }
        awaitUntil { shadowOf(partner).peekNextStartedActivity() != null }
        // Robolectric only records a started activity, so the test builds each one from its intent
        // to let the flow go on.
        val processor = Robolectric.buildActivity(ScLoanProcessorActivity::class.java, shadowOf(partner).nextStartedActivity).setup().get()
        awaitUntil { shadowOf(processor).peekNextStartedActivity() != null }
        val tab = Robolectric.buildActivity(ScLoanCustomTabActivity::class.java, shadowOf(processor).nextStartedActivity).setup()
        awaitUntil { shadowOf(tab.get()).peekNextStartedActivity() != null }
        println("lender page opened in a Custom Tab: ${shadowOf(tab.get()).nextStartedActivity.dataString}")
        // newIntent hands the tab the redirect deep link, the way the browser returns to the app;
        // its query carries success, code and message.
        tab.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirovialoans://redirect?success=true&code=200&message=approved")))
        apply.await().let { println("apply: ${it.code} ${it.message} ${it.data}") }

        val pay = Recorder().also { ScLoan.pay(partner, ScLoanInfo("pay-token"), it) }
        awaitUntil { shadowOf(partner).peekNextStartedActivity() != null }
        // Pay is awaited with only the processor built, and no Custom Tab step is driven.
        Robolectric.buildActivity(ScLoanProcessorActivity::class.java, shadowOf(partner).nextStartedActivity).setup()
        pay.await().let { println("pay: ${it.code} ${it.message} ${it.data}") }
    }
}
