/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint. The new architecture's native
 * libraries are never loaded here, so Fabric stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
