/*
 * Gson model of the create-tour reply; either field may be null.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class CreateVirtualTourResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("id") val id: Long?
)
