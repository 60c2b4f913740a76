package com.prirovia.gateway.portal

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import com.prirovia.gateway.screens.mutualfunds.activity.MFHoldingsActivity

/**
 * What handling one transaction's status needs: where it runs and whom to tell
 */
internal class TriggerTransactionState(
    val activity: Activity,
    val transactionId: String,
    val sharedPrefs: SharedPreferences,
    val mixpanel: MixpanelAPI?,
    val transactionResponseListener: TransactionResponseListener
) {
    /**
     * Carries the transaction on by its intent: the MF holdings import opens its screen
     */
    fun updateTransactionData(response: BaseReponseDataModel<PollStatusResponse<PriroviaTransaction>>) {
        if (response.data?.transaction?.intent == PriroviaGatewaySdk.Result.MF_HOLDINGS_IMPORT.name) {
            activity.startActivity(Intent(activity, MFHoldingsActivity::class.java))
        }
    }
}
