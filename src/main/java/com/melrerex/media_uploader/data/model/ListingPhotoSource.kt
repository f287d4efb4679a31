/*
 * Origin of a listing photo; ListingPhoto parcels it by name, so renaming a constant breaks
 * reading it back.
 */
package com.melrerex.media_uploader.data.model

enum class ListingPhotoSource {
    LOCAL, REMOTE
}
