/*
 * Gson target for a virtual tour publish reply; both fields are nullable.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class PublishVirtualTourResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("url") val url: String?
)
