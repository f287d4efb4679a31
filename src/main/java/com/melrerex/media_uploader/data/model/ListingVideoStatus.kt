/*
 * Lifecycle states of a listing video; UPLOADING and OLD are never produced by
 * listingVideoStatusFromString.
 */
package com.melrerex.media_uploader.data.model

enum class ListingVideoStatus {
    NEW, UPLOADING, PROCESSING, PENDING_APPROVAL, APPROVED, COMPLETED, ERROR, OLD
}
