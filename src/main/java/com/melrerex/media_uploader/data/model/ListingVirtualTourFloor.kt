/*
 * Holds one tour floor and its photos and carries them through Android Parcels. The parcel layout
 * is the position, then the photo count, then each photo in its own layout, and createFromParcel
 * reads them back in exactly that order.
 */
package com.melrerex.media_uploader.data.model

import android.os.Parcel
import android.os.Parcelable

data class ListingVirtualTourFloor(
    val position: Int,
    val photos: List<ListingVirtualTourPhoto>
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(position)
            writeInt(photos.size)
            photos.forEach { it.writeToParcel(this, 0) }
        }
    }

    companion object CREATOR : Parcelable.Creator<ListingVirtualTourFloor> {
        override fun createFromParcel(parcel: Parcel): ListingVirtualTourFloor = parcel.run {
            ListingVirtualTourFloor(
                readInt(),
                readInt().let { count ->
                    ArrayList<ListingVirtualTourPhoto>(count).apply {
                        // Each photo read takes its own fields from the same parcel, so the count
                        // written earlier must equal the number of photos written after it.
                        repeat(count) {
                            add(ListingVirtualTourPhoto.CREATOR.createFromParcel(parcel))
                        }
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<ListingVirtualTourFloor?> = arrayOfNulls(size)
    }
}
