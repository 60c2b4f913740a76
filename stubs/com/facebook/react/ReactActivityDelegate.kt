/*
 * Stand-in for React Native's ReactActivityDelegate: keeps the activity and the name of the JS
 * component it would render; nothing is rendered on a JVM.
 */
package com.facebook.react

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?)
