package com.prirovia.loans.core.external

import android.app.Activity

/**
 * Operations offered by the loans SDK, implemented by [ScLoan]
 */
interface ScLoanContract {

    /**
     * All SDK operations should be done after initialising the SDK,
     * so this must be called first to initialise it.
     *
     * @param config : configuration of the SDK
     * @param listener : Error/Success Callback listener for handling initialisation
     */
    fun setup(config: ScLoanConfig, listener: ScLoanResultContract<ScLoanSuccess>)

    /**
     * Starts an apply flow
     * @param activity : [Activity] from which the apply flow is to be triggered
     * @param config : [ScLoanInfo] used to load the apply flow
     * @param listener : Error/Success Callback listener for handling the result of the flow
     */
    fun apply(activity: Activity, config: ScLoanInfo, listener: ScLoanResultContract<ScLoanSuccess>)

    /**
     * Starts a service flow
     * @param activity : [Activity] from which the service flow is to be triggered
     * @param config : [ScLoanInfo] used to load the service flow
     * @param listener : Error/Success Callback listener for handling the result of the flow
     */
    fun service(activity: Activity, config: ScLoanInfo, listener: ScLoanResultContract<ScLoanSuccess>)

    /**
     * Starts a withdraw flow
     * @param activity : [Activity] from which the withdraw flow is to be triggered
     * @param config : [ScLoanInfo] used to load the withdraw flow
     * @param listener : Error/Success Callback listener for handling the result of the flow
     */
    fun withdraw(activity: Activity, config: ScLoanInfo, listener: ScLoanResultContract<ScLoanSuccess>)

    /**
     * Starts a payment flow
     * @param activity : [Activity] from which the pay flow is to be triggered
     * @param config : [ScLoanInfo] used to load the repay flow
     * @param listener : Error/Success Callback listener for handling the result of the flow
     */
    fun pay(activity: Activity, config: ScLoanInfo, listener: ScLoanResultContract<ScLoanSuccess>)

}
