/*
 * Hosts a React Native app in an Android activity, naming its root component and building a
 * delegate whose renderer follows the new-architecture Fabric flag.
 */
package com.jalnetro

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Must match the component name registered on the JavaScript side, or no root view loads.
   */
  override fun getMainComponentName(): String = "JalneTro"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
