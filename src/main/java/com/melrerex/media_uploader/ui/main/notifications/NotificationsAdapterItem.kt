/*
 * Wraps list rows as either a notification or the single loading row, each carrying the stable id
 * the adapter reports.
 */
package com.melrerex.media_uploader.ui.main.notifications

import com.melrerex.media_uploader.data.model.NotificationItem

sealed class NotificationsAdapterItem {
    abstract val id: Long

    data class Notification(val notificationItem: NotificationItem) : NotificationsAdapterItem() {
        override val id: Long
            get() = notificationItem.id.toLong()
    }

    object LoadingItem : NotificationsAdapterItem() {
        override val id: Long
            get() = -4L
    }
}
