/*
 * Bundles a lender name, URL, intent string and openPlatform flag.
 */
package com.prirovia.loans.core.internal

internal data class InteractionMeta(
    val lenderName: String,
    val url: String,
    val intent: String,
    val openPlatform: Boolean
)
