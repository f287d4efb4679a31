package com.melrerex.media_uploader.data

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.melrerex.media_uploader.data.model.ListingCacheDao
import com.melrerex.media_uploader.data.model.ListingPhotoDao
import com.melrerex.media_uploader.data.model.QueueVideoClipDao
import com.melrerex.media_uploader.data.model.VideoClipDao

@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getListingCacheDao(): ListingCacheDao
    abstract fun getListingPhotoDao(): ListingPhotoDao
    abstract fun getVideoClipDao(): VideoClipDao
    abstract fun getQueueVideoClipDao(): QueueVideoClipDao
}
