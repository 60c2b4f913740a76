/*
 * Shows a full-screen activity built from a caller-supplied view binding while a suspend action
 * runs, then returns the action's result to the suspended caller. start stores the binding,
 * continuation, action, props and callback in companion maps under one integer key, puts that key
 * in the intent, and launches the activity. onCreate reads everything back through that key, runs
 * the action, resumes the caller, clears the entries and finishes.
 */
package com.prirovia.gateway.screens.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class ScLoadingActivityAsync<T: ViewBinding, I, O>: AppCompatActivity() {

    companion object {
        // Per-launch state, keyed by the hash code of the launching intent
        private val continuations: HashMap<Int, Continuation<Any?>> by lazy { HashMap() }
        private val bindings: HashMap<Int, ViewBinding> by lazy { HashMap() }
        private val callbacks: HashMap<Int, Function1<Activity, Unit>> by lazy { HashMap() }
        private val props: HashMap<Int, Any?> by lazy { HashMap() }
        private val actions: HashMap<Int, suspend (ViewBinding, Any?) -> Any?> by lazy { HashMap() }

        // Starts the loading screen, runs the action on it and suspends until the action's result is available
        suspend fun <T: ViewBinding, I, O> start(
            activity: Activity,
            binding: T,
            props: I,
            action: suspend (T, I) -> O,
            callback: Function1<Activity, Unit>
        ): O {
            return suspendCoroutine {
                val intent = Intent(activity, ScLoadingActivityAsync::class.java)
                // The new intent's hash code becomes the key, and onCreate reads it back from the
                // extra.
                val hashCode = intent.hashCode()

                bindings[hashCode] = binding
                continuations[hashCode] = it as Continuation<Any?>
                actions[hashCode] = action as suspend (ViewBinding, Any?) -> Any?
                callbacks[hashCode] = callback
                this.props[hashCode] = props
                intent.putExtra("ACTIVITY_IDENTIFIER", hashCode)
                activity.startActivity(intent)
                // Zero for both animations makes the loading screen appear without a transition.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    private val binding: T
        get() = bindings[activityIdentifier] as T
    private val activityIdentifier: Int
        get() = intent.getIntExtra("ACTIVITY_IDENTIFIER", -1)
    private val callback: Function1<Activity, Unit>?
        get() = callbacks[activityIdentifier]
    private val props: I
        get() = Companion.props[activityIdentifier]!! as I
    private val action: (suspend (binding: T, props: I?) -> O)?
        get() = actions[activityIdentifier] as (suspend (binding: T, props: I?) -> O)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The callback runs before the content view is set and before super.onCreate.
        callback?.invoke(this)

        setContentView(binding.root)

        super.onCreate(savedInstanceState)

        // The coroutine belongs to lifecycleScope, so if the activity is destroyed first it is
        // cancelled and the caller is not resumed.
        lifecycleScope.launch(Dispatchers.Main) {
            val output: O = action!!(binding, props)
            val continuation = continuations[activityIdentifier]
            continuation?.resume(output)
            // The entries are dropped only after resuming, so each identifier resumes the caller
            // at most once.
            continuations.remove(activityIdentifier)
            Companion.props.remove(activityIdentifier)
            bindings.remove(activityIdentifier)
            actions.remove(activityIdentifier)
            callbacks.remove(activityIdentifier)
            finish()
            // The exit fades, unlike the entry, which has no animation.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
