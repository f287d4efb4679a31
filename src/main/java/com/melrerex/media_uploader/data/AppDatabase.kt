/*
 * Room database that exposes the four DAOs and uses Converters for its enum and Uri columns. Each
 * DAO is an abstract property that Room implements, and a function of the same name just returns
 * it, so callers can use either form.
 */
package com.melrerex.media_uploader.data

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.melrerex.media_uploader.data.model.ListingCacheDao
import com.melrerex.media_uploader.data.model.ListingPhotoDao
import com.melrerex.media_uploader.data.model.QueueVideoClipDao
import com.melrerex.media_uploader.data.model.VideoClipDao

@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val listingCacheDao: ListingCacheDao
    abstract val listingPhotoDao: ListingPhotoDao
    abstract val videoClipDao: VideoClipDao
    abstract val queueVideoClipDao: QueueVideoClipDao

    fun listingCacheDao() = listingCacheDao
    fun listingPhotoDao() = listingPhotoDao
    fun videoClipDao() = videoClipDao
    fun queueVideoClipDao() = queueVideoClipDao
}
