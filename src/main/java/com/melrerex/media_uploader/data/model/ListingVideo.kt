/*
 * Parcelable record of a listing video with its URL, optional screenshot, source string and
 * creation time. The parcel layout is url, screenshot, source, then createdDate as a Serializable,
 * and reading must follow that same order.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

data class ListingVideo(
        val url: Uri,
        val screenshot: Uri?,
        val source: String,
        val createdDate: LocalDateTime) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(url, flags)
        dest.writeParcelable(screenshot, flags)
        dest.writeString(source)
        dest.writeSerializable(createdDate)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ListingVideo> {
            // The url is asserted non-null on read to match its non-null type, while a screenshot
            // written as null reads back as null.
            override fun createFromParcel(source: android.os.Parcel): ListingVideo = ListingVideo(
                    source.readParcelable(ListingVideo::class.java.classLoader)!!,
                    source.readParcelable(ListingVideo::class.java.classLoader),
                    source.readString(),
                    source.readSerializable() as LocalDateTime)

            override fun newArray(size: Int): Array<ListingVideo?> = arrayOfNulls(size)
        }
    }
}
