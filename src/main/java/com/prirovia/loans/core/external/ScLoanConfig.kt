package com.prirovia.loans.core.external

//holds the configuration for ScLoans
data class ScLoanConfig (

    //name of the gateway the SDK is set up for
    val gatewayName: String,

    //defaults to production
    val environment: ScLoanEnvironment = ScLoanEnvironment.PRODUCTION

)
