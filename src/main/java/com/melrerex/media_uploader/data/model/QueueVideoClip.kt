/*
 * Describes one queued video clip of a listing and parcels it field by field, so createFromParcel
 * must read in the order writeToParcel writes. Reported file names depend on the source: local
 * clips are named after their id, and remote ones after the last segment of their URI path.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class QueueVideoClip(
    val id: Long,
    val mlsNumber: String,
    val source: VideoClipSource,
    val duration: Int,
    val order: Int,
    val video: Uri,
    val videoAwsId: Int,
    val thumbnail: Uri,
    val thumbnailAwsId: Int
) : Parcelable {

    val videoName: String
        get() = when (source) {
            // For example, id 42 gives "42.mp4", and the thumbnail name below gives "42.jpg".
            VideoClipSource.LOCAL -> String.format("%s.mp4", id)
            // A path of /clips/b.mp4 yields "b.mp4", and a URI without a path fails on the
            // non-null assertion.
            VideoClipSource.REMOTE -> video.path!!.substringAfterLast('/')
        }

    val thumbnailName: String
        get() = when (source) {
            VideoClipSource.LOCAL -> String.format("%s.jpg", id)
            VideoClipSource.REMOTE -> thumbnail.path!!.substringAfterLast('/')
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeLong(id)
        writeString(mlsNumber)
        // Stored by name and rebuilt with valueOf, which throws on an unknown name.
        writeString(source.name)
        writeInt(duration)
        writeInt(order)
        writeParcelable(video, flags)
        writeInt(videoAwsId)
        writeParcelable(thumbnail, flags)
        writeInt(thumbnailAwsId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<QueueVideoClip> {
        override fun createFromParcel(parcel: Parcel): QueueVideoClip = QueueVideoClip(
            parcel.readLong(),
            parcel.readString()!!,
            VideoClipSource.valueOf(parcel.readString()!!),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readParcelable(QueueVideoClip::class.java.classLoader)!!,
            parcel.readInt(),
            parcel.readParcelable(QueueVideoClip::class.java.classLoader)!!,
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<QueueVideoClip?> = arrayOfNulls(size)
    }
}
