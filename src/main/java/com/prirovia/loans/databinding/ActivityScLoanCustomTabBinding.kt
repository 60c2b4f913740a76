/*
 * Hand-written view binding for the loans Custom Tab screen: inflate builds the layout unattached,
 * and the cast throws if its root is not a FrameLayout.
 */
package com.prirovia.loans.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.prirovia.loans.R

/**
 * View binding over layout/activity_sc_loan_custom_tab.xml
 */
class ActivityScLoanCustomTabBinding private constructor(override val root: FrameLayout) : ViewBinding {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityScLoanCustomTabBinding {
            return ActivityScLoanCustomTabBinding(
                inflater.inflate(R.layout.activity_sc_loan_custom_tab, null, false) as FrameLayout
            )
        }
    }
}
