/*
 * Holds one tour photo and flattens it to and from an Android Parcel. The photo carries its
 * placement as floor position, yaw, pitch and order, its image and thumbnail locations, and upload
 * state flags. Fields are written and read in the same fixed sequence with no tags, so adding or
 * moving a field means changing both methods together.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class ListingVirtualTourPhoto(
    val id: Long,
    val name: String,
    val description: String,
    val floorPosition: Int,
    val yaw: Float,
    val pitch: Float,
    val order: Int,
    val url: Uri?,
    val fileName: String,
    val thumbUrl: Uri?,
    val thumbFileName: String,
    val isUploaded: Boolean = true,
    val isThumbnailUpdated: Boolean = false,
    val isDeleted: Boolean = false
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeLong(id)
            writeString(name)
            writeString(description)
            writeInt(floorPosition)
            writeFloat(yaw)
            writeFloat(pitch)
            writeInt(order)
            writeParcelable(url, flags)
            writeString(fileName)
            writeParcelable(thumbUrl, flags)
            writeString(thumbFileName)
            // Booleans are stored as ints, 1 for true and 0 for false, and reading treats any
            // nonzero value as true.
            writeInt(if (isUploaded) 1 else 0)
            writeInt(if (isThumbnailUpdated) 1 else 0)
            writeInt(if (isDeleted) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ListingVirtualTourPhoto> {
        override fun createFromParcel(parcel: Parcel): ListingVirtualTourPhoto = parcel.run {
            ListingVirtualTourPhoto(
                readLong(),
                readString()!!,
                readString()!!,
                readInt(),
                readFloat(),
                readFloat(),
                readInt(),
                readParcelable(ListingVirtualTourPhoto::class.java.classLoader),
                readString()!!,
                readParcelable(ListingVirtualTourPhoto::class.java.classLoader),
                readString()!!,
                readInt() != 0,
                readInt() != 0,
                readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ListingVirtualTourPhoto?> = arrayOfNulls(size)
    }
}
