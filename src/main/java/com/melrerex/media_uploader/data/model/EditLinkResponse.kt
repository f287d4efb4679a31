/*
 * Gson model of a reply that carries a status and a URL.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class EditLinkResponse(
    @SerializedName("status") val status: String,
    @SerializedName("url") val url: String
)
