/*
 * Gson model of a response body with a status and a message.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class HarResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String
)
