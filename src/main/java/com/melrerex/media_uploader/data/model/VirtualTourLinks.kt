/*
 * Holds up to two optional virtual tour URLs and passes them between Android components through a
 * Parcel.
 */
package com.melrerex.media_uploader.data.model

import android.os.Parcel
import android.os.Parcelable

data class VirtualTourLinks(
    val url1: String?,
    val url2: String?
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, url1 then url2; changing the order on either
     * side swaps the links.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url1)
        parcel.writeString(url2)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VirtualTourLinks> {
        override fun createFromParcel(parcel: Parcel): VirtualTourLinks {
            return VirtualTourLinks(parcel)
        }

        override fun newArray(size: Int): Array<VirtualTourLinks?> {
            return arrayOfNulls(size)
        }
    }
}
