/*
 * Checks that the package's launcher intent resolves to MainActivity, and that the activity built
 * from it uses a DefaultReactActivityDelegate with main component JalneTro and Fabric turned off.
 */
package com.jalnetro

import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsMainActivityWithItsReactDelegate() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup() runs create, start and resume, so the delegate exists when it is read.
        val delegate = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            .reactActivityDelegate as DefaultReactActivityDelegate
        assertEquals("JalneTro", delegate.mainComponentName)
        assertFalse(delegate.fabricEnabled)
    }
}
