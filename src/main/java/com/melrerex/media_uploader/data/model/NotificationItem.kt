/*
 * Holds the parcelable notification model the app works with: local timestamps, a message, an
 * optional photo and a typed payload. A helper turns epoch milliseconds into device-local
 * date-times.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcelable
import java.util.TimeZone
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

@Parcelize
data class NotificationItem(
    val id: Int,
    val timestamp: LocalDateTime?,
    val readTimestamp: LocalDateTime?,

    // Actually called 'title' on the backend.
    val message: String,
    val photo: Uri?,

    val payload: Payload
): Parcelable {

    /**
     * Computed from readTimestamp, so it is left out of the parcel and set again when the item is
     * recreated; a null read time means unread.
     */
    @IgnoredOnParcel
    val isUnread = readTimestamp == null

    sealed class Payload: Parcelable {

        abstract val message: String?

        @Parcelize
        data class PhotoStatus(
            override val message: String?,
            val mlsNumber: String,
            val photo: Uri?
        ): Payload()

        @Parcelize
        data class VideoStatus(
            override val message: String?,
            val mlsNumber: String,
            val photo: Uri?
        ): Payload()
    }

}

internal fun timestampToLocalDateTime(timestamp: Long?): LocalDateTime? {
    // A null input gives null; otherwise the instant is shown in the device's default zone, so 0
    // becomes midnight 1970-01-01 plus that zone's offset.
    return if (timestamp == null) null else LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), DateTimeUtils.toZoneId(TimeZone.getDefault()))
}
