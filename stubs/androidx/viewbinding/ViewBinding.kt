/*
 * Stand-in for androidx.viewbinding.ViewBinding, which the Android Gradle plugin ships and no
 * registry reachable here serves: the one member the project's bindings implement.
 */
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
