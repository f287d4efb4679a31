/*
 * Turns enum and Uri fields into strings that Room can store, and turns them back when reading.
 * Enums are stored by constant name, and a Uri is written with toString and read back through
 * normalizeUri.
 */
package com.melrerex.media_uploader.data

import android.net.Uri
import androidx.room.TypeConverter
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.data.model.VideoClipSource
import com.melrerex.media_uploader.util.normalizeUri

class Converters {
    @TypeConverter
    fun photoSourceToString(source: ListingPhotoSource?) = source?.name
    @TypeConverter
    fun videoStatusToString(status: ListingVideoStatus?) = status?.name
    @TypeConverter
    fun uriToString(uri: Uri?) = uri?.toString()
    @TypeConverter
    fun videoClipSourceToString(source: VideoClipSource?) = source?.name

    @TypeConverter
    fun toPhotoSource(name: String?) = ListingPhotoSource.valueOf(name!!)
    @TypeConverter
    fun toVideoStatus(name: String?) = ListingVideoStatus.valueOf(name!!)
    @TypeConverter
    fun toUri(url: String?) = normalizeUri(url)
    @TypeConverter
    fun toVideoClipSource(name: String?) = VideoClipSource.valueOf(name!!)

    // The names ListingCacheDao_Impl calls. Its video_status column may be NULL.
    fun fromListingVideoStatus(status: ListingVideoStatus?) = videoStatusToString(status)
    fun toListingVideoStatus(name: String?) = name?.let { toVideoStatus(it) }
    fun fromUri(uri: Uri?) = uriToString(uri)
}
