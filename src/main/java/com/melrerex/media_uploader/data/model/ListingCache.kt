/*
 * Room table row that caches the media state of each listing, keyed by mlsNumber: photo info,
 * video status with its timestamp, upload progress, video links and attached audio.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
@Keep
data class ListingCache(
    @PrimaryKey
    val mlsNumber: String,
    val photosPending: Boolean?,
    val photoUrl: Uri?,
    val photosCount: Int,
    val videoStatus: ListingVideoStatus?,
    val videoStatusTimestamp: Long,
    val uploadProgress: Float,
    val videoUrl: Uri?,
    val videoStreamingUrl: Uri?,
    val videoScreenshotUrl: Uri?,
    val audioUrl: Uri?,
    val audioDuration: Float
) {
    companion object {
        /**
         * Placeholder row in which photosPending is false, every other nullable column is null and
         * every number is zero.
         */
        val EMPTY = ListingCache(
            mlsNumber = "",
            photosPending = false,
            photoUrl = null,
            photosCount = 0,
            videoStatus = null,
            videoStatusTimestamp = 0,
            uploadProgress = 0F,
            videoUrl = null,
            videoStreamingUrl = null,
            videoScreenshotUrl = null,
            audioUrl = null,
            audioDuration = 0F
        )
    }
}
