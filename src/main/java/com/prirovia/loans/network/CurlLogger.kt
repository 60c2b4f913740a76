/*
 * Writes each curl command it receives to logcat, tagged CURL_REQUEST.
 */
package com.prirovia.loans.network

import android.util.Log
import com.moczul.ok2curl.logger.Loggable

internal object CurlLogger: Loggable {
    override fun log(s: String) {
        Log.e("CURL_REQUEST", s)
    }

}
