/*
 * Exposes one Activity as an androidx LifecycleOwner by forwarding that activity's own lifecycle
 * callbacks into a LifecycleRegistry. On API 29 and above, the registry follows the activity
 * through create, start, resume, pause, stop and destroy. Below API 29 nothing is registered, so
 * the lifecycle stays in its initial state. Events that happened before construction are not
 * replayed.
 */
package com.prirovia.loans.core.internal.helpers

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

internal class ActivityLifecycleOwnerWrapper constructor(activity: Activity) : LifecycleOwner {
    private var mLifecycleRegistry: LifecycleRegistry

    init {
        // Created before the callbacks are registered so every forwarded event finds a registry,
        // which starts in INITIALIZED.
        mLifecycleRegistry = LifecycleRegistry(this)
        // Per-activity lifecycle callbacks are only available from API 29
        if (Build.VERSION.SDK_INT >= 29) {
            activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                }

                override fun onActivityStarted(activity: Activity) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                }

                override fun onActivityResumed(activity: Activity) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }

                override fun onActivityPaused(activity: Activity) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }

                override fun onActivityStopped(activity: Activity) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                }

                // Saving instance state has no matching Lifecycle event, so it is ignored.
                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                }
            })
        }
    }

    /**
     * Observers added to this lifecycle see only the events forwarded by the callbacks above.
     */
    override val lifecycle: Lifecycle get() {
        return mLifecycleRegistry
    }
}
