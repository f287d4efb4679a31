package com.melrerex.media_uploader.data.model

/**
 * A null map gives no floors. A key that is not an integer becomes position 1.
 */
internal fun floorsContainerToFloors(
    floorsContainer: Map<String, List<ListingVirtualTourPhotoContainer>>?
): List<ListingVirtualTourFloor> = floorsContainer.orEmpty().map { floor ->
    ListingVirtualTourFloor(
        position = floor.key.toIntOrNull() ?: 1,
        photos = floor.value.orEmpty().map { photo -> photo.toListingVirtualTourPhoto() }
    )
}
