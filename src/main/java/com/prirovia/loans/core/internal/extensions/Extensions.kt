/*
 * Standalone extension helpers that share no state. The Intent-to-PlatformResponse conversion
 * reads query parameters from the intent's data URI. It relies on toIntSafe for the code, and
 * falls back to the internal-error code and message when a parameter is missing or cannot be
 * parsed.
 */
package com.prirovia.loans.core.internal.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.prirovia.loans.core.internal.PlatformResponse
import com.prirovia.loans.core.internal.ScConstants

/**
 * Null values are skipped, so an entry already under that key keeps its old value and is neither
 * removed nor overwritten.
 */
internal fun <K, V> MutableMap<K, V>.addAll(entries: Set<Map.Entry<K, V?>>) {
    entries.forEach {
        it.value?.let { v -> this[it.key] = v }
    }
}


internal fun Context.checkPlayServices(): Boolean {
    val api = GoogleApiAvailability.getInstance()
    val code = api.isGooglePlayServicesAvailable(this)
    var isOK = true
    // Any result other than SUCCESS counts as unavailable, including a service that only needs
    // updating.
    if (code != ConnectionResult.SUCCESS) {
        Log.e(
            ScConstants.sdkTag,
            "Your device does not have Google Apis! Some features will not work as expected."
        )
        isOK = false
    }
    return isOK
}


internal fun Uri.launch(context: Context): Boolean {
    // Returns false instead of throwing when no activity can handle the URI or starting it fails.
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, this))
        true
    } catch (e: Exception) {
        false
    }
}

internal fun Activity.log(message: String, tag: String? = null): Int {
    return Log.d(tag ?: this::class.simpleName, message)
}

internal fun String.toIntSafe(): Int? {
    return try {
        this.toInt()
    } catch (e: Exception) {
        null
    }
}

internal fun Intent.toPlatformResponse(): PlatformResponse {
    // Without a data URI there is nothing to parse, so the response carries only the internal
    // error.
    if (dataString == null) {
        return PlatformResponse(
            error = ScConstants.ScError.INTERNAL_ERROR
        )
    }
    val uri = Uri.parse(dataString)
    // Example: a URI ending in ?success=TRUE&code=abc gives isSuccess true, since parseBoolean
    // ignores case. The code becomes the internal-error code because abc fails toIntSafe. A
    // missing or other success value gives false.
    return PlatformResponse(
        isSuccess = java.lang.Boolean.parseBoolean(uri.getQueryParameter("success")),
        code = uri.getQueryParameter("code")?.toIntSafe()
            ?: ScConstants.ScError.INTERNAL_ERROR.code,
        message = uri.getQueryParameter("message")
            ?: ScConstants.ScError.INTERNAL_ERROR.message
    )
}


/**
 * Returns null when the intent has no extras. Otherwise each extra key is logged at info level
 * with its value, showing NULL for null values.
 */
internal fun Intent.log(tag: String? = "Intent"): Unit? {
    return extras?.keySet()?.forEach {
        Log.i(tag, "$it : ${extras?.get(it) ?: "NULL"}")
    }
}
