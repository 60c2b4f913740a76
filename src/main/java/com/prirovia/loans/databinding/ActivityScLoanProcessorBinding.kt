/*
 * Hand-written view binding for the loans processor screen: inflate builds the layout unattached
 * and looks up the loader, the loader card and two text views by id.
 */
package com.prirovia.loans.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.prirovia.loans.R

/**
 * View binding over layout/activity_sc_loan_processor.xml
 */
class ActivityScLoanProcessorBinding private constructor(
    override val root: FrameLayout,
    val scGenericLoader: ProgressBar,
    val scLoaderCard: LinearLayout,
    val tvRedirectingToLender: TextView,
    val tvRedirectionDescription: TextView
) : ViewBinding {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityScLoanProcessorBinding {
            val root = inflater.inflate(R.layout.activity_sc_loan_processor, null, false) as FrameLayout
            // If an id is missing from the layout, findViewById returns null and passing it to a
            // non-null parameter throws a NullPointerException at construction.
            return ActivityScLoanProcessorBinding(
                root,
                root.findViewById(R.id.scGenericLoader),
                root.findViewById(R.id.scLoaderCard),
                root.findViewById(R.id.tvRedirectingToLender),
                root.findViewById(R.id.tvRedirectionDescription)
            )
        }
    }
}
