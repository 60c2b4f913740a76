/*
 * Hand-written view binding for the transaction loading screen: inflate builds the root unattached
 * and looks up the progress bar by id.
 */
package com.example

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.viewbinding.ViewBinding
import com.prirovia.gateway.R

/**
 * View binding over layout/activity_transaction_loading.xml, the screen shown while a
 * transaction's status is fetched
 */
class TransactionBinding private constructor(
    override val root: LinearLayout,
    val transactionLoader: ProgressBar
) : ViewBinding {

    companion object {
        fun inflate(inflater: LayoutInflater): TransactionBinding {
            // Inflates without attaching; the cast throws if the layout's root is not a
            // LinearLayout.
            val root = inflater.inflate(R.layout.activity_transaction_loading, null, false) as LinearLayout
            return TransactionBinding(root, root.findViewById(R.id.transactionLoader))
        }
    }
}
