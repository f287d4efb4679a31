/*
 * Maps the server's video status text to ListingVideoStatus by exact, case-sensitive match; both
 * "draft" and "not created" give NEW, and null or any other text throws
 * UnrecognizedListingVideoStatus.
 */
package com.melrerex.media_uploader.data.model

fun listingVideoStatusFromString(string: String?): ListingVideoStatus =
    when (string) {
        "pending approval" -> ListingVideoStatus.PENDING_APPROVAL
        "complete" -> ListingVideoStatus.COMPLETED
        "draft" -> ListingVideoStatus.NEW
        "error" -> ListingVideoStatus.ERROR
        "processing" -> ListingVideoStatus.PROCESSING
        "approved" -> ListingVideoStatus.APPROVED
        "not created" -> ListingVideoStatus.NEW
        else -> throw UnrecognizedListingVideoStatus(string)
    }
