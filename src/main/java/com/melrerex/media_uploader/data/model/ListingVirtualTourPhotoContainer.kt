/*
 * Maps one photo record from JSON into a ListingVirtualTourPhoto, deriving the floor number, view
 * angles and a thumbnail URL from the raw fields.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName
import com.melrerex.media_uploader.util.normalizeUri
import org.apache.commons.lang3.StringUtils

class ListingVirtualTourPhotoContainer(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("category") val floorName: String,
    @SerializedName("initial_cordinate") val initialCoordinates: List<Float>?,
    @SerializedName("order") val order: Int,
    @SerializedName("photo_url") val url: String,
    @SerializedName("photo_file") val fileName: String,
    @SerializedName("photo_thumb") val thumbFileName: String
) {
    fun toListingVirtualTourPhoto(): ListingVirtualTourPhoto {
        val uri = url.normalizeUri()
        return ListingVirtualTourPhoto(
            id,
            name,
            description,
            StringUtils.getDigits(floorName).toIntOrNull() ?: 1,
            initialCoordinates?.firstOrNull() ?: 0F,
            initialCoordinates?.getOrNull(1) ?: 0F,
            order,
            uri,
            fileName,
            uri?.toString()
                ?.replace(fileName, thumbFileName)
                ?.let { newThumbUrl ->
                    val timestamp = System.currentTimeMillis() / 1000
                    newThumbUrl + "?t=%s".format(timestamp)
                }
                .normalizeUri(),
            thumbFileName
        )
    }
}
