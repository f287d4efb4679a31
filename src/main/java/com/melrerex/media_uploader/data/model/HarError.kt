/*
 * Gson model of an error body; a field missing from the JSON stays null.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class HarError(
    @SerializedName("status") val status: String?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?
)
