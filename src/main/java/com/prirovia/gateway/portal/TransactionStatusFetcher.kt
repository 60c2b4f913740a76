/*
 * Polls the transaction status on the IO dispatcher after a fixed two-second wait. The transaction
 * id used is read from the repository. The API result is returned to the caller unchanged.
 */
package com.prirovia.gateway.portal

import com.example.ApiResult
import com.example.AppContainer
import com.example.TransactionBinding
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.PollStatusResponse
import com.prirovia.gateway.data.models.PriroviaTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun fetchTransactionStatus(binding: TransactionBinding, transactionId: String?): ApiResult<BaseReponseDataModel<PollStatusResponse<PriroviaTransaction>>> = withContext(Dispatchers.IO) {
        /**
         * Delay For 2 Seconds
         * */
        delay(2000L)

        /**
         * Calls API
         * */
        val services = AppContainer.getServices()
        // Success and Failure both come back as-is; mapping them is left to the caller.
        services.repository.getTransactionPoolingStatus(services.repository.getTransactionId())
    }
