/*
 * Parcelable model of a listing's virtual tour: its id, status, last change time, floors of
 * photos, a main photo URL and a photo-connection flag. Floors are parcelled by hand as a count
 * followed by each floor's own parcel data, and CREATOR rebuilds them in that order. buildDefault
 * makes an empty, not-created tour, and floorsContainerToFloors turns the server's floor map into
 * floors.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

data class ListingVirtualTour(
        val id: Long,
        val status: VirtualTourStatus,
        val modifiedDate: LocalDateTime?,
        val floors: List<ListingVirtualTourFloor>,
        val mainPhotoUrl: Uri?,
        val hasPhotoConnection: Boolean
) : Parcelable {

        override fun describeContents(): Int = 0

        /**
         * Order here must match createFromParcel field by field; floors are written inline through
         * each floor's writeToParcel, so the count written first tells the reader how many to read
         * back.
         */
        override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
                dest.writeLong(id)
                dest.writeString(status.name)
                dest.writeSerializable(modifiedDate)
                dest.writeInt(floors.size)
                floors.forEach {
                        it.writeToParcel(dest, 0)
                }
                dest.writeParcelable(mainPhotoUrl, flags)
                dest.writeInt(if (hasPhotoConnection) 1 else 0)
        }

        companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<ListingVirtualTour> {
                        override fun createFromParcel(source: android.os.Parcel): ListingVirtualTour {
                                val id = source.readLong()
                                // valueOf needs the exact constant name written by status.name and
                                // throws IllegalArgumentException for anything else.
                                val status = VirtualTourStatus.valueOf(source.readString())
                                val modifiedDate = source.readSerializable() as LocalDateTime?
                                val floorCount = source.readInt()
                                val floors = ArrayList<ListingVirtualTourFloor>(floorCount).apply {
                                        for (i in 0 until floorCount) {
                                                add(ListingVirtualTourFloor.CREATOR.createFromParcel(source))
                                        }
                                }
                                val mainPhotoUrl = source.readParcelable<Uri>(ListingVirtualTour::class.java.classLoader)
                                val hasPhotoConnection = source.readInt() != 0
                                return ListingVirtualTour(id, status, modifiedDate, floors, mainPhotoUrl, hasPhotoConnection)
                        }

                        override fun newArray(size: Int): Array<ListingVirtualTour?> = arrayOfNulls(size)
                }

                /**
                 * Floors are numbered from 1: floorCount 3 gives positions 1, 2 and 3, each with
                 * no photos; zero or a negative count gives no floors.
                 */
                fun buildDefault(floorCount: Int): ListingVirtualTour =
                        ListingVirtualTour(
                                id = 0,
                                status = VirtualTourStatus.NOT_CREATED,
                                modifiedDate = null,
                                floors = (1..floorCount).map { ListingVirtualTourFloor(it, emptyList()) },
                                mainPhotoUrl = null,
                                hasPhotoConnection = false
                        )

        }
}

/**
 * A null map gives no floors; each key becomes the floor position, and a non-integer key falls
 * back to 1, so two such keys yield two floors both at position 1. Floor order follows the map's
 * iteration order.
 */
internal fun floorsContainerToFloors(
    floorsContainer: Map<String, List<ListingVirtualTourPhotoContainer>>?
): List<ListingVirtualTourFloor> = floorsContainer.orEmpty().map { floor ->
    ListingVirtualTourFloor(
        position = floor.key.toIntOrNull() ?: 1,
        photos = floor.value.orEmpty().map { photo -> photo.toListingVirtualTourPhoto() }
    )
}
