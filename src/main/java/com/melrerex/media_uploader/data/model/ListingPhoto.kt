/*
 * Immutable photo record for a listing, tagged LOCAL or REMOTE, that can be passed between Android
 * components as a Parcelable. Its thumbnail URL is derived on every read by replacing each "/hr"
 * in the full URL with "/lr", so "x/hr/1.jpg" becomes "x/lr/1.jpg".
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class ListingPhoto(
        val id: Long,
        val mlsNumber: String,
        val source: ListingPhotoSource,
        val url: Uri,
        val description: String,
        val order: Int
) : Parcelable {

    /**
     * Returns url of thumbnail image
     *
     * Converts the high resolution (hr) image URL to its low resolution (lr) version.
     */
    val thumbnailUrl: Uri get() = Uri.parse(url.toString().replace("/hr", "/lr"))

    override fun describeContents(): Int = 0

    /**
     * Fields are written in constructor order and CREATOR reads them back in exactly that order,
     * so adding or reordering a field means changing both; the source is stored as its enum name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(mlsNumber)
        dest.writeString(source.name)
        dest.writeParcelable(url, flags)
        dest.writeString(description)
        dest.writeInt(order)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ListingPhoto> {
            override fun createFromParcel(source: Parcel): ListingPhoto = ListingPhoto(
                    source.readLong(),
                    source.readString(),
                    ListingPhotoSource.valueOf(source.readString()),
                    source.readParcelable(ListingPhoto::class.java.classLoader),
                    source.readString(),
                    source.readInt()
            )

            override fun newArray(size: Int): Array<ListingPhoto?> = arrayOfNulls(size)
        }
    }
}
