/*
 * Wraps the JSON "photos" map of photo lists and passes it, possibly null, to
 * floorsContainerToFloors.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

class ListingVirtualTourPhotosContainer(
    @SerializedName("photos") val floorsContainer: Map<String, List<ListingVirtualTourPhotoContainer>>?
) {
    fun toListingVirtualTourFloors(): List<ListingVirtualTourFloor> =
        floorsContainerToFloors(floorsContainer)
}
