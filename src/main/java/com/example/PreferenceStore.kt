/*
 * Stores a string preference with apply, so the write finishes asynchronously.
 */
package com.example

import android.content.SharedPreferences

object PreferenceStore {
    fun put(sharedPrefs: SharedPreferences, key: String, value: String?) {
        sharedPrefs.edit().putString(key, value).apply()
    }
}
