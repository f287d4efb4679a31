package com.melrerex.media_uploader.data.model

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A model class to store video clips
 *
 * {@link id} - ID of the video clip
 * {@link mlsNumber} - associated MLS number with the video clip
 * {@link source} - source of the video clip
 * {@link duration} - duration of the video clip
 * {@link order} - video clip order number
 * {@link video} - Uri of the video clip
 * {@link thumbnail} - Uri of the thumbnail
 */
data class VideoClip(
        val id: Long,
        val mlsNumber: String,
        val source: VideoClipSource,
        val duration: Int,
        val order: Int,
        val video: Uri,
        val thumbnail: Uri,
        ): Parcelable {
    /**
     * Local clips are named after their id, remote ones after the last URI path segment. A remote
     * URI with no path throws here.
     */
    val thumbnailName: String
        get() = when (source) {
            VideoClipSource.LOCAL -> "$id.jpg"
            VideoClipSource.REMOTE -> thumbnail.path!!.substringAfterLast('/')
        }


    val videoName: String
        get() = when (source) {
            VideoClipSource.LOCAL -> "$id.mp4"
            VideoClipSource.REMOTE -> video.path!!.substringAfterLast('/')
        }

    /**
     * Both -1 arguments fill QueueVideoClip fields that VideoClip has no value for.
     */
    fun toQueueVideoClip(): QueueVideoClip = QueueVideoClip(id, mlsNumber, source, duration, order, video, -1, thumbnail, -1)

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null string or URI throws.
     */
    @SuppressLint("Recycle")
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        VideoClipSource.valueOf(parcel.readString()!!),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(VideoClip::class.java.classLoader)!!,
        parcel.readParcelable(VideoClip::class.java.classLoader)!!
    )

    /**
     * Keep in step with the Parcel constructor. The source is written by name so valueOf can
     * restore it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(mlsNumber)
        parcel.writeString(source.name)
        parcel.writeInt(duration)
        parcel.writeInt(order)
        parcel.writeParcelable(video, flags)
        parcel.writeParcelable(thumbnail, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VideoClip> {
        override fun createFromParcel(parcel: Parcel): VideoClip {
            return VideoClip(parcel)
        }

        override fun newArray(size: Int): Array<VideoClip?> {
            return arrayOfNulls(size)
        }
    }
}
