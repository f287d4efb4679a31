/*
 * Mirrors the JSON notification page as Gson maps it and converts it into the parcelable
 * Notifications model, copying the paging counters unchanged.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class NotificationsContainer(
    @SerializedName("status") val status: String?,
    @SerializedName("total") val total: Int,
    @SerializedName("start") val start: Int,
    @SerializedName("end") val end: Int,
    @SerializedName("per_page") val perPage: Int,
    @SerializedName("results") val results: List<NotificationItemContainer>,
) {
    fun toNotifications(): Notifications {
        return Notifications(
            total = total,
            start = start,
            end = end,
            perPage = perPage,
            notifications = results.mapNotNull {
                // Items whose conversion returns null are dropped, so the result may hold fewer
                // entries than results.
                it.toNotificationItem()
            })
    }
}
