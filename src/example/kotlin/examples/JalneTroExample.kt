/*
 * Starts the app's launcher activity under Robolectric from the package's launch intent, then
 * prints which React Native component its delegate renders and whether Fabric is on.
 */
package examples

import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.jalnetro.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Launches the JalneTro app the way the launcher does */
@RunWith(RobolectricTestRunner::class)
class JalneTroExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so the !!
        // fails the test there.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val delegate = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            .reactActivityDelegate as DefaultReactActivityDelegate
        println("launched ${launch.component!!.className}: component ${delegate.mainComponentName}, Fabric ${delegate.fabricEnabled}")
    }
}
