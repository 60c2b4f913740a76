/*
 * Gson model of one lender's config from the CMS list, with display name, image and loader texts;
 * every field may be null.
 */
package com.prirovia.loans.network

import com.google.gson.annotations.SerializedName

data class LenderConfig(
    @SerializedName("id") val id: Int?,
    @SerializedName("lender") val lender: String?,
    @SerializedName("displayName") val displayName: String?,
    @SerializedName("imageURL") val imageURL: String?,
    @SerializedName("loaderTitleText") val loaderTitleText: LoaderTextConfig?,
    @SerializedName("loaderDescriptionText") val loaderDescriptionText: LoaderTextConfig?
)
