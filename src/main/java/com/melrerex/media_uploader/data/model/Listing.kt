/*
 * Immutable listing as the app displays it: address parts, primary photo, MLS and video status,
 * video link and upload progress.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri

data class Listing(
    val mlsNumber: String,
    val address: String,
    val city: String,
    val state: String,
    val zipCode: String,
    val photoUrl: Uri?,
    val photosCount: Int,
    val mlsStatus: String,
    val videoStatus: ListingVideoStatus,
    val videoUrl: Uri?,
    val uploadProgress: Float
)
