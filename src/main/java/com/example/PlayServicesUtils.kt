/*
 * Asks Google Play services whether they are usable on this device, logs an error when they are
 * not, and returns true only for ConnectionResult.SUCCESS.
 */
package com.example

import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun Context.checkPlayServices(): Boolean {
    val gApiAvailability = GoogleApiAvailability.getInstance()
    val statusCode = gApiAvailability.isGooglePlayServicesAvailable(this)
    if (statusCode != ConnectionResult.SUCCESS) {
        Log.e(
            "SCGateway",
            "Your device does not have Google Apis! Some features will not work as expected."
        )
    }
    return statusCode == ConnectionResult.SUCCESS
}
