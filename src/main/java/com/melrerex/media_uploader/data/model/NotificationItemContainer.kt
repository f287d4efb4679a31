/*
 * Maps a backend notification with Gson and converts it into NotificationItem. toNotificationItem
 * first converts the nested payload container. If that gives no payload, the notification is
 * logged as an error and dropped. Otherwise the timestamp strings are parsed as epoch milliseconds
 * into local date-times, a missing title becomes empty, and photo strings are normalized into
 * Uris. The payload's type string decides which Payload subclass is built.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName
import com.melrerex.media_uploader.util.normalizeUri
import timber.log.Timber

data class NotificationItemContainer(
    @SerializedName("id")
    val id: Int,

    @SerializedName("type")
    val type: String?,

    @SerializedName("datetime")
    val dateTime: String?,

    @SerializedName("readdate")
    val readDateTime: String?,

    @SerializedName("title")
    val message: String?,

    @SerializedName("photo")
    val photo: String?,

    @SerializedName("payload")
    val payloadContainer: NotificationItemPayloadContainer?
) {

    /**
     * Returns null when the payload is missing or unrecognized. A non-numeric datetime or readdate
     * gives a null timestamp instead of failing, and a null readdate leaves the item unread.
     */
    fun toNotificationItem(): NotificationItem? {
        val payload = payloadContainer?.toPayload()

        return if (payload == null) {

            // Unknown or no payload type. Ignore notification.
            Timber.e(
                MessageException("Notification ($id) has no payload or non-recognizable.")
            )
            null
        } else {
            NotificationItem(
                id = id,
                timestamp = timestampToLocalDateTime(dateTime?.toLongOrNull()),
                readTimestamp = timestampToLocalDateTime(readDateTime?.toLongOrNull()),
                message = message.orEmpty(),
                photo = photo.normalizeUri(),
                payload = payload
            )
        }
    }

    data class NotificationItemPayloadContainer(
        @SerializedName("type")
        val type: String?,

        @SerializedName("message")
        val message: String?,

        @SerializedName("mlsnum")
        val mlsNumber: String?,

        @SerializedName("photo")
        val photo: String?,

        @SerializedName("youtube_url")
        val youtubeUrl: String?
    ) {

        fun toPayload(): NotificationItem.Payload? {
            // Only "photo_status" and "video_status" are recognized; any other type, or null,
            // returns null. Both branches need mlsnum and throw a NullPointerException if it is
            // missing.
            return when (type) {

                "photo_status" -> {
                    NotificationItem.Payload.PhotoStatus(
                        message = message,
                        mlsNumber = mlsNumber!!,
                        photo = photo.normalizeUri()
                    )
                }

                "video_status" -> {
                    NotificationItem.Payload.VideoStatus(
                        message = message,
                        mlsNumber = mlsNumber!!,
                        photo = photo.normalizeUri()
                    )
                }

                else -> null
            }
        }
    }
}
