package com.prirovia.gateway.portal

import android.app.Activity
import android.graphics.Color
import com.prirovia.gateway.R

/**
 * Makes the status bar transparent and applies the gateway theme
 * */
internal object StatusBarThemer : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        // The theme applies only to views inflated after this call, so it must run before
        // setContentView.
        activity.setTheme(R.style.Theme_PriroviaGateway)
    }
}
