/*
 * Holds one page of notifications with its paging counters and flattens it into a Parcel and back.
 * writeToParcel and createFromParcel must keep the same field order, because a Parcel is read back
 * by position, not by name.
 */
package com.melrerex.media_uploader.data.model

import android.os.Parcel
import android.os.Parcelable

data class Notifications(
    val total: Int,
    val start: Int,
    val end: Int,
    val perPage: Int,
    val notifications: List<NotificationItem>
) : Parcelable {


    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(total)
        writeInt(start)
        writeInt(end)
        writeInt(perPage)
        // Writing the size first tells the reader how many items follow, so an empty list writes 0
        // and reads back as an empty list.
        writeInt(notifications.size)
        notifications.forEach {
            writeParcelable(it, 0)
        }
    }


    companion object CREATOR : Parcelable.Creator<Notifications> {
        override fun createFromParcel(parcel: Parcel): Notifications {

            val total = parcel.readInt()
            val start = parcel.readInt()
            val end = parcel.readInt()
            val perPage = parcel.readInt()
            val notificationCount = parcel.readInt()

            val notifications = List(notificationCount) {
                parcel.readParcelable<NotificationItem>(NotificationItem::class.java.classLoader)!!
            }

            return Notifications(total, start, end, perPage, notifications)
        }

        override fun newArray(size: Int): Array<Notifications?> {
            return arrayOfNulls(size)
        }
    }
}
