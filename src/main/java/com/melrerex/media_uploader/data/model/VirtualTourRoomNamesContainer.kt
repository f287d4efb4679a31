/*
 * Gson target for room names; toRoomNames copies data, returning an empty list when it is absent.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

class VirtualTourRoomNamesContainer(
        @SerializedName("status")
        val status: String?,
        @SerializedName("data")
        val data: List<String>?
) {

    fun toRoomNames(): List<String> = data?.toList() ?: emptyList()
}
