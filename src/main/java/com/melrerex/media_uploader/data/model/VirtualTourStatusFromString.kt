/*
 * Maps a raw status: null means no tour, "1" means published, and anything else means edit.
 */
package com.melrerex.media_uploader.data.model

fun virtualTourStatusFromString(status: String?): VirtualTourStatus {
    return when (status) {
        null -> VirtualTourStatus.NOT_CREATED
        "1" -> VirtualTourStatus.PUBLISHED
        else -> VirtualTourStatus.EDIT
    }
}
