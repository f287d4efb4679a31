/*
 * Parcelable audio record for a listing, with its location, duration, source and creation time,
 * for passing in Bundles.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.threeten.bp.LocalDateTime

@Parcelize
data class ListingAudio(
    val url: Uri,
    val duration: Float,
    val source: String,
    val createdDate: LocalDateTime
) : Parcelable
