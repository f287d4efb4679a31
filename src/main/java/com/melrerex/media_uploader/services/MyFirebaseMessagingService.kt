/*
 * Receives push messages, updates local listing state from them and posts a matching system
 * notification. onCreate injects the repository; onMessageReceived then parses the payload into
 * NotificationData and drops it if the current user is not logged in or the type is not
 * recognised. Otherwise, on an IO thread, it runs updateStatus and then showNotification.
 * updateStatus applies photo, video or logout effects through the repository, and showNotification
 * picks a channel, tag and id and attaches a tap intent built by buildContentIntent. Each posted
 * notification also pushes a signal into the repository's relay.
 */
package com.melrerex.media_uploader.services

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrerex.media_uploader.MyApplication
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.di.component.ServiceComponent
import com.melrerex.media_uploader.di.component.ServiceComponentImpl
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.util.normalizeUri
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Locale
import javax.inject.Inject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Set by the injection in onCreate, so any use before onCreate finds an uninitialized lateinit
     * property.
     */
    @Inject
    lateinit var dataManager: HarRepository

    /**
     * Built on first use from the application's component; the application context must be a
     * MyApplication or the cast throws.
     */
    private val serviceComponent: ServiceComponent by lazy {
        ServiceComponentImpl.factory().create((applicationContext as MyApplication).appComponent)
    }

    data class NotificationData(
        val type: String?,
        val status: String?,
        val message: String?,
        val mlsNumber: String?,
        val mlsStatus: String?,
        val videoUrl: Uri?,
        val videoStreamingUrl: Uri?,
        val videoScreenshotUrl: Uri?,
        val photo: Uri?
    ) {
        companion object {
            /**
             * Reads fixed keys from the payload map, and any missing key becomes null. Both status
             * and mlsStatus come from the same "status" key, and the four link fields pass through
             * normalizeUri.
             */
            fun fromRemoteMessage(remoteMessage: RemoteMessage): NotificationData {
                return NotificationData(
                    remoteMessage.data["type"],
                    remoteMessage.data["status"],
                    remoteMessage.data["message"],
                    remoteMessage.data["mlsnum"],
                    remoteMessage.data["status"],
                    normalizeUri(remoteMessage.data["youtube_url"]),
                    normalizeUri(remoteMessage.data["streaming_url"]),
                    normalizeUri(remoteMessage.data["thumbnail"]),
                    normalizeUri(remoteMessage.data["photo"])
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        serviceComponent.injectMyFirebaseMessagingService(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val validTypes = listOf("photo_status", "video_status", "logout_device")
        Timber.d(message.data.toString())

        val data = NotificationData.fromRemoteMessage(message)
        Timber.d("$data")

        // This check comes before the type check, so every message for a logged-out user is
        // dropped, logout_device included.
        if (!dataManager.getCurrentUser().isLoggedIn) {
            Timber.d("User is not logged-in, aborting notification processing.")
            return
        }

        // Work moves to an IO thread, and doOnNext applies updateStatus before showNotification.
        // If either throws, for example on a missing mlsnum, the error is only logged and no
        // notification appears.
        if (data.type?.lowercase(Locale.US) in validTypes) {
            Observable
                .just(data)
                .observeOn(Schedulers.io())
                .doOnNext { updateStatus(it) }
                .subscribe({ showNotification(it) }, { Timber.e(it) })
        } else {
            Timber.e(RuntimeException("Unknown push notification type (${data.type})."))
        }
    }

    /**
     * The new token value is not used here; the repository is only asked to schedule sending a
     * token.
     */
    override fun onNewToken(token: String) {
        dataManager.scheduleSendToken(true)
    }

    private fun showNotification(data: NotificationData) {
        // A time-based id truncated to Int keeps logout notifications apart from each other; the
        // photo and video cases replace it with fixed ids below.
        var id = System.currentTimeMillis().toInt()
        // The app name is set as the title only before Android N (API 24); on later versions the
        // title stays null.
        val title = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) getString(R.string.app_name) else null
        var type: String? = null
        var tag: String? = null
        var message: String? = null

        when (data.type) {
            "photo_status" -> {
                // The type becomes the channel id. With tag mlsNumber and the fixed id 1000, a new
                // photo update for the same listing replaces the earlier notification instead of
                // stacking.
                type = "updates"
                tag = data.mlsNumber
                id = 1000
                message = data.message
            }
            "video_status" -> {
                type = "updates"
                tag = data.mlsNumber
                // Id 1001 keeps video updates apart from photo updates of the same listing, so tag
                // 12345 can show one of each.
                id = 1001
                message = data.message
            }
            "logout_device" -> {
                type = "general"
                message = data.message
            }
        }

        val builder = NotificationCompat.Builder(this, type!!)
        builder.setDefaults(Notification.DEFAULT_ALL)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setTicker(message)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentIntent(buildContentIntent(data))
        builder.setDeleteIntent(buildDeleteIntent())

        // Dismiss notification when tapped
        builder.setAutoCancel(true)

        builder.setPriority(NotificationCompat.PRIORITY_HIGH)

        // If message text too long (ellipsized) use BigTextStyle
        if (message != null && message.length > 38) {
            // For example, a 50-character message gets the expanded text style, while one of 38
            // characters or fewer does not.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        val notification = builder.build()
        if (notification != null) {
            NotificationManagerCompat.from(this).notify(tag, id, notification)
            // Fires after each notification is posted; the emitted value carries no data.
            dataManager.relay.accept(Any())
        }
    }

    /**
     * Always returns null, so the builder gets no delete intent.
     */
    private fun buildDeleteIntent(): Nothing? {
        return null
    }

    private fun buildContentIntent(data: NotificationData): PendingIntent {
        // A time-based request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        val id = System.currentTimeMillis().toInt()
        val type = data.type
        val mlsNumber = data.mlsNumber
        val mlsStatus = data.mlsStatus
        var intent: Intent? = null

        when (type) {
            "photo_status" -> {
                // Needs both mlsnum and status in the payload. CLEAR_TOP closes activities above
                // an existing DashboardActivity in the task.
                intent = DashboardActivity.createListingIntent(this, mlsNumber!!, mlsStatus!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            "video_status" -> {
                intent = DashboardActivity.createListingIntent(this, mlsNumber!!, mlsStatus!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        return if (intent != null) {
            PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            // Any other type, logout_device included, opens the plain dashboard.
            PendingIntent.getActivity(this, id, DashboardActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    private fun updateStatus(data: NotificationData) {
        // Runs on the IO thread before the notification is shown. For video_status, a status of
        // "success" stores PENDING_APPROVAL with the three URLs, and any other value, null
        // included, stores ERROR with no URLs.
        when (data.type) {
            "photo_status" -> {
                // Load the listing details once; the result itself is ignored.
                dataManager
                    .observeListingDetails(data.mlsNumber!!)
                    .firstElement()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(Action {}, Consumer { Timber.e(it) })
            }
            "video_status" -> {
                // Store the new video status of the listing
                when (data.status) {
                    "success" -> dataManager.updateVideoStatus(
                        data.mlsNumber!!,
                        ListingVideoStatus.PENDING_APPROVAL,
                        previewUri = data.videoUrl,
                        streamingUrl = data.videoStreamingUrl,
                        screenshotUrl = data.videoScreenshotUrl
                    )

                    else -> dataManager.updateVideoStatus(
                        data.mlsNumber!!,
                        ListingVideoStatus.ERROR,
                        null,
                        null,
                        null
                    )
                }
            }
            "logout_device" -> {
                // The session is cleared before the dashboard is launched, so it opens without the
                // old session; TaskStackBuilder starts it as a fresh task from the service.
                dataManager.clearSession()
                TaskStackBuilder.create(this)
                    .addNextIntent(DashboardActivity.createIntent(this))
                    .startActivities()
            }
        }
    }
}
