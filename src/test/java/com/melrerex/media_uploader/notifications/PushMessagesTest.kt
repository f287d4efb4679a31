/*
 * Feeds data messages to MyFirebaseMessagingService and checks what each one changes: listing rows
 * on the dashboard, posted notifications, the open inbox and the session. Each push creates a
 * fresh service and hands it a RemoteMessage built from key-value pairs. Listing changes are made
 * in StandInStore before the push, so the test shows that a push makes the app reload, not read
 * the change from the message. Notifications are looked up with the listing number as tag and one
 * id per kind: 1000 for photo status and 1001 for video status.
 */
package com.melrerex.media_uploader.notifications

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.google.firebase.messaging.RemoteMessage
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.services.MyFirebaseMessagingService
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.ListingDetailsController
import com.melrerex.media_uploader.ui.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PushMessagesTest : AppTest() {

    /** Pushes arrive one after another in time, as on a phone: the app's clock moves before each. */
    private fun push(vararg data: Pair<String, String>) {
        // The 1 ms step moves the main looper's clock and runs the tasks due by then, so work
        // started by the previous push gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        // Each call creates a new service, so onCreate runs before the message arrives.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf(*data)))
    }

    /**
     * Because this is a getter, each use reads the current NotificationManager shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Searches the attached rows of the first RecyclerView under this view; first throws when no
     * row shows the text.
     */
    private fun View.row(text: String): View = findViewById<RecyclerView>(R.id.recycler_view)
        .run { (0 until childCount).map { getChildAt(it) }.first { text in visibleTexts(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pushesUpdateListingsPostNotificationsAndSignOut() {
        signIn()
        val splash = launch(SplashActivity::class.java)
        val dashboard = launch(DashboardActivity::class.java, shadowOf(splash).nextStartedActivity)
        val screen = dashboard.window.decorView
        waitUntil { "77 Cedar Lane" in dashboard.texts() }
        // Four photos before the change; removing one in the store drops the row to 3, but only
        // after the push.
        assertEquals("4", screen.row("1418 Harbor View Drive").text(R.id.photos_count_text))

        // A photo was removed on the server: the listing's details are reloaded.
        StandInStore.locked { (StandInStore.listing("84215537").get("photos") as MutableList<*>).removeAt(0) }
        // The push names the listing through mlsnum, which picks the row to reload and tags the
        // notification.
        push("type" to "photo_status", "status" to "success", "mlsnum" to "84215537",
            "message" to "Your photo changes for 1418 Harbor View Drive are live.")
        waitUntil { screen.row("1418 Harbor View Drive").text(R.id.photos_count_text) == "3" }
        // Posted with the listing number as tag and id 1000, on the updates channel, with the
        // push's message as its text.
        waitUntil { notifications.getNotification("84215537", 1000) != null }
        val photoNote = notifications.getNotification("84215537", 1000)
        assertEquals("updates", photoNote.channelId)
        assertEquals("Your photo changes for 1418 Harbor View Drive are live.", shadowOf(photoNote).contentText)

        // A video is ready: pending approval with its URLs; a failed one: error.
        assertFalse(screen.row("1418 Harbor View Drive").findViewById<View>(R.id.video_icon).isShown)
        push("type" to "video_status", "status" to "success", "mlsnum" to "84215537",
            "message" to "The video of 1418 Harbor View Drive is ready for your approval.",
            "youtube_url" to "https://www.youtube.com/watch?v=hv1418", "streaming_url" to "https://cdn.mediaservice.example/v/1418.m3u8",
            "thumbnail" to "https://cdn.mediaservice.example/v/1418.jpg")
        waitUntil { notifications.getNotification("84215537", 1001) != null }
        // A failed status for the other listing; both rows are awaited together because pushes are
        // handled asynchronously.
        push("type" to "video_status", "status" to "failed", "mlsnum" to "84215538", "message" to "The video of 77 Cedar Lane failed.")
        waitUntil {
            screen.row("1418 Harbor View Drive").text(R.id.status_text) == "Video waiting for approval" &&
                screen.row("77 Cedar Lane").text(R.id.status_text) == "Video failed"
        }
        assertTrue(screen.row("1418 Harbor View Drive").findViewById<View>(R.id.video_icon).isShown)
        waitUntil { notifications.getNotification("84215538", 1001) != null }
        // Video notices also use the updates channel and id 1001, tagged by listing, so the
        // notices of the two listings do not replace each other.
        assertEquals("updates", notifications.getNotification("84215538", 1001).channelId)

        // The open inbox refreshes when a push arrives.
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_notifications, 0)
        waitUntil { "Photos updated" in dashboard.texts() }
        // The notification is added to the store first, because the push only prompts the inbox to
        // reload.
        StandInStore.notify("84215537", "Photos approved")
        push("type" to "photo_status", "status" to "success", "mlsnum" to "84215537", "message" to "Photos approved")
        waitUntil { "Photos approved" in dashboard.texts() }

        // Tapping the video's notification opens that listing.
        val tap = shadowOf(notifications.getNotification("84215537", 1001).contentIntent).savedIntent
        val opened = launch(DashboardActivity::class.java, tap)
        val router = Conductor.attachRouter(opened, opened.findViewById(R.id.frame_layout), null)
        // The top controller carries the listing number under MLS_NUMBER, the same number that
        // tagged the notification.
        assertEquals("84215537", (router.backstack.last().controller() as ListingDetailsController).args.getString("MLS_NUMBER"))

        // Signed out remotely: session cleared; the dashboard (started by the service, or by the
        // notification's tap) sends the user to sign-in.
        push("type" to "logout_device", "message" to "You were signed out on this device.")
        waitUntil { notifications.allNotifications.any { it.channelId == "general" } }
        assertFalse(repository.getCurrentUser().isLoggedIn)
        // Only the sign-out notice remains, so the earlier listing notices were cleared.
        assertEquals(1, notifications.allNotifications.size)
        val start = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        // Drains the activities already started, such as a dashboard the service may have started,
        // so the next read comes from the launch below.
        while (shadowOf(app).nextStartedActivity != null) Unit
        launch(DashboardActivity::class.java, start)
        // With the session gone, the dashboard sends the user straight to sign-in.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun unknownTypeOrSignedOutShowsNothing() {
        // Before sign-in, neither the status push nor the sign-out push posts anything or starts
        // an activity.
        push("type" to "photo_status", "status" to "success", "mlsnum" to "84215537", "message" to "Signed out")
        push("type" to "logout_device", "message" to "Signed out")
        signIn()
        // Once signed in, a push of an unknown type is ignored as well.
        push("type" to "tour_status", "status" to "success", "mlsnum" to "84215537", "message" to "Unknown")
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        // The earlier sign-out push left no effect behind: the session created after it stays.
        assertTrue(repository.getCurrentUser().isLoggedIn)
    }
}
