/*
 * Tests the notifications inbox inside DashboardActivity against notifications held in
 * StandInStore: listing, paging, read marking, deletion, refresh and error toasts. openInbox signs
 * in, follows the splash to the dashboard, opens the inbox from the toolbar menu and waits for a
 * seeded message, so each test starts on a loaded first page. Rows are found among the
 * RecyclerView's attached children by their visible texts, which covers only rows that are laid
 * out. Conductor's router for the frame layout is used to go back and to check which controller is
 * on top.
 */
package com.melrerex.media_uploader.notifications

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Conductor
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.set
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.ListingDetailsController
import com.melrerex.media_uploader.ui.main.SplashActivity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NotificationsInboxTest : AppTest() {

    /** From the launcher to the dashboard, then its menu's Notifications. */
    private fun openInbox(): DashboardActivity {
        signIn()
        val splash = launch(SplashActivity::class.java)
        val dashboard = launch(DashboardActivity::class.java, shadowOf(splash).nextStartedActivity)
        waitUntil { "77 Cedar Lane" in dashboard.texts() }
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_notifications, 0)
        waitUntil { dashboard.texts().contains("Photos updated") }
        return dashboard
    }

    private val DashboardActivity.list get() = findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Only attached children are searched, so a row scrolled out of view is not found and first
     * throws.
     */
    private fun DashboardActivity.row(text: String): View =
        list.run { (0 until childCount).map { getChildAt(it) }.first { text in visibleTexts(it) } }

    /**
     * Unread messages show in black and read ones in black_70, as the first test checks before and
     * after a tap.
     */
    private fun DashboardActivity.messageColor(text: String) = row(text).findViewById<TextView>(R.id.message).currentTextColor

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The user's pull-down on the list; unless a frame was drawn, the spinner's animation is ended here. */
    private fun DashboardActivity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // All events share the down time t, and their event times grow with the y offset.
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        // Down at y 10, then a move every 20 pixels up to 800, then up at 800: a long drag that
        // goes past the layout's trigger distance.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (y in 20..800 step 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800f, 0))
        // The spinner is the child that has an animation; if no child has one, the method returns
        // without ending anything.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.firstOrNull { it.animation != null } ?: return
        // onAnimationEnd is protected on View, so it is called through reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /** The date label of a seeded notification, from its age. */
    private fun label(minutesAgo: Long): String {
        // The age is measured from now, so a label can cross midnight: 45 minutes ago reads
        // Yesterday when the test runs before 00:45.
        val date = LocalDateTime.now().minusMinutes(minutesAgo).toLocalDate()
        return when (date) {
            LocalDate.now() -> "Today"
            LocalDate.now().minusDays(1) -> "Yesterday"
            else -> date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        }
    }

    @Test
    fun inboxListsPagesOpensAndDeletes() {
        // 22 older notifications beside the user's 3 seeded ones: two pages of 20.
        val tenDaysAgo = System.currentTimeMillis() - 10 * 86_400_000L
        // 22 added here plus the 3 seeded make 25, more than the first page of 20.
        repeat(22) { StandInStore.notify("84215538", "Older update $it") }
        // Only ids above 100_000 get new dates, so the seeded rows keep their ages of 45 minutes,
        // one day and three days; subtracting the id gives each older row its own time, with a
        // higher id being older.
        StandInStore.locked { StandInStore.notifications.forEach { if (it.get("id") as Int > 100_000) it.set("datetime", tenDaysAgo - it.get("id") as Int) } }
        val dashboard = openInbox()

        val texts = dashboard.texts()
        // 1440 and 4320 minutes are one day and three days, which the label helper turns into the
        // expected date texts.
        assertTrue(texts.containsAll(listOf("Notifications", "Photos updated", label(45), "Video ready for review", label(1440), "Video published", label(4320))))
        // Only the first page is loaded: the 3 newest rows plus 17 of the older ones.
        assertEquals(20, dashboard.list.adapter!!.itemCount)
        assertEquals(ContextCompat.getColor(app, R.color.black), dashboard.messageColor("Photos updated"))
        assertEquals(ContextCompat.getColor(app, R.color.black_70), dashboard.messageColor("Video ready for review"))

        // Scrolled to the end, the next page follows.
        dashboard.list.scrollToPosition(19)
        // Scrolling to position 19, the last on the page, loads the rest: 20 + 5 = 25.
        waitUntil { dashboard.list.adapter!!.itemCount == 25 }
        // Going back to the top attaches the seeded rows again so row() can find them.
        dashboard.list.scrollToPosition(0)
        waitUntil { "Photos updated" in dashboard.texts() }

        // Tap: marked read on the server, the listing's details open; back, the row reads as read.
        dashboard.row("Photos updated").findViewById<View>(R.id.main_layout).performClick()
        // 5001 is the seeded Photos updated row; its readdate being set shows the tap marked it
        // read on the server.
        waitUntil { StandInStore.notification(5001)!!.get("readdate") != null }
        // attachRouter on the same container returns the router already attached there, whose
        // backstack shows what the tap opened.
        val router = Conductor.attachRouter(dashboard, dashboard.findViewById(R.id.frame_layout), null)
        waitUntil { router.backstack.last().controller() is ListingDetailsController }
        router.handleBack()
        waitUntil { "Photos updated" in dashboard.texts() }
        assertEquals(ContextCompat.getColor(app, R.color.black_70), dashboard.messageColor("Photos updated"))

        // Delete one.
        dashboard.row("Video ready for review").findViewById<View>(R.id.delete_icon).performClick()
        confirm()
        waitUntil { "Video ready for review" !in dashboard.texts() }
        // Confirming the dialog sends the delete, and the null lookup shows the row is gone from
        // the store too.
        assertNull(StandInStore.notification(5002))

        // Pull to refresh brings a new one.
        StandInStore.notify("84215537", "Photos received")
        dashboard.pullToRefresh()
        // Rows fetched earlier are not reloaded on their own; only the refresh brings in the new
        // one.
        waitUntil { "Photos received" in dashboard.texts() }

        // Delete all.
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        waitUntil { "No notifications" in dashboard.texts() }
        // Delete all empties the store for this user, and the missing toast shows that no step
        // failed.
        assertTrue(StandInStore.notificationsOf("jane.walker").isEmpty())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun loadAndDeleteErrorsShowToasts() {
        val dashboard = openInbox()

        // A tap while the list's new data is not laid out yet (the row has no position) does nothing.
        dashboard.list.adapter!!.notifyDataSetChanged()
        dashboard.row("Photos updated").findViewById<View>(R.id.main_layout).performClick()
        dashboard.row("Photos updated").findViewById<View>(R.id.delete_icon).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        // Position 0 comes back once a layout has run, and clicks work again after that.
        waitUntil { dashboard.list.getChildViewHolder(dashboard.row("Photos updated")).adapterPosition == 0 }

        // Already deleted on the server: its message.
        StandInStore.locked { StandInStore.notifications.remove(StandInStore.notification(5001)) }
        // 5001 is no longer in the store, so the delete fails and the server's message is shown.
        dashboard.row("Photos updated").findViewById<View>(R.id.delete_icon).performClick()
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Notification 5001 was not found" }

        // The session ended on the server: delete all and reload fail.
        StandInStore.endSessions()
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please sign in" }
        dashboard.pullToRefresh()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.notifications_error) }
        // A failed reload keeps the rows that were shown before it.
        assertTrue("Video ready for review" in dashboard.texts())

        // Opened again, its first load fails: the spinner gives way to the empty list.
        val router = Conductor.attachRouter(dashboard, dashboard.findViewById(R.id.frame_layout), null)
        // handleBack pops the inbox, leaving the dashboard alone on the backstack.
        router.handleBack()
        waitUntil { router.backstackSize == 1 }
        dashboard.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_notifications, 0)
        waitUntil { router.backstackSize == 2 }
        // The new inbox controller's view is searched on its own, so texts elsewhere on the
        // dashboard cannot match.
        val inbox = router.backstack.last().controller().view!!
        waitUntil { "No notifications" in visibleTexts(inbox) }
        // The progress bar is hidden once the failed first load gives way to the empty state.
        assertFalse(inbox.findViewById<View>(R.id.progress_bar).isShown)
    }
}
