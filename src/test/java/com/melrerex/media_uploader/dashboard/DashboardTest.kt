/*
 * Checks the dashboard's list of the signed-in user's listings: the row texts and photo, pull to
 * refresh, a failed load, the search filter, the empty state and its edit link. Tests sign in,
 * open the dashboard by launching the splash screen and handing the intent it started to
 * DashboardActivity, then wait for rows before asserting. Server-side data is changed through
 * StandInStore between steps, so a refresh or click shows the app reading it again. The
 * companion's helpers are shared with other test classes to open the dashboard, list rows, find
 * toolbars and click menu items.
 */
package com.melrerex.media_uploader.dashboard

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.listing
import com.melrerex.media_uploader.StandInStore.set
import com.melrerex.media_uploader.StandInStore.user
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 5-7: my listings on the dashboard, the search filter and the edit link. */
@Config(qualifiers = "h1000dp") // every listing row fits on screen
class DashboardTest : AppTest() {

    @Test
    fun myListingsShowPhotoCountMlsAddressVideoStatusAndRefresh() {
        signIn()
        val dashboard = openDashboard()
        // Waits for all three listings; rows gives nothing while the list is hidden.
        waitUntil { rows(dashboard).size == 3 }

        val texts = dashboard.texts()
        assertTrue(texts.containsAll(listOf("MLS# 84215537", "1418 Harbor View Drive", "Bay City, TX 77414", "4",
            "MLS# 84215538", "77 Cedar Lane", "3", "Video completed",
            "MLS# 84215539", "9 Willow Court", "Palacios, TX 77465", "1", "Video waiting for approval")))
        // Only the listing with a video shows the video icon.
        val cedar = row(dashboard, "77 Cedar Lane")
        assertTrue(cedar.findViewById<View>(R.id.video_icon).isShown)
        assertFalse(row(dashboard, "1418 Harbor View Drive").findViewById<View>(R.id.video_icon).isShown)
        // The row's photo is the listing's primary photo, downloaded from the stand-in's CDN (Picasso
        // batches its results on a timer of the paused clock).
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); (cedar.findViewById<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap != null }

        // Pull to refresh shows what changed on the server, the photo count through the local cache.
        listing("84215537").set("address", "1420 Harbor View Drive")
        (listing("84215537").get("photos") as MutableList<*>).removeAt(3)
        // Removing index 3 drops the fourth photo, so this row's count must go from 4 to 3 after
        // the refresh.
        pullToRefresh(dashboard)
        // The changed address is the sign that the refresh has finished.
        waitUntil { dashboard.texts().contains("1420 Harbor View Drive") }
        val harbor = row(dashboard, "1420 Harbor View Drive")
        assertEquals("3", harbor.findViewById<TextView>(R.id.photos_count_text).text.toString())
        // The spinner pullToRefresh switched on must be off again.
        assertFalse(dashboard.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun loadErrorShowsToastAndKeepsTheList() {
        signIn()
        val dashboard = openDashboard()
        waitUntil { rows(dashboard).size == 3 }

        StandInStore.endSessions() // the server no longer knows the session: 401
        pullToRefresh(dashboard)

        // A failed refresh shows a toast but must keep the three rows and stop the spinner.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load your listings." }
        assertEquals(3, rows(dashboard).size)
        assertFalse(dashboard.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun searchKeepsAddressMatchesAndMlsPrefixes() {
        signIn()
        val dashboard = openDashboard()
        waitUntil { rows(dashboard).size == 3 }
        val search = dashboard.findViewById<SearchView>(R.id.search_view)
        assertTrue(search.isShown)

        // A lowercase query against a capitalized address, so address matching ignores case.
        search.setQuery("cedar", false)
        waitUntil { rows(dashboard).size == 1 }
        assertTrue(dashboard.texts().contains("77 Cedar Lane"))

        // A whole listing number matches its one listing.
        search.setQuery("84215539", false)
        waitUntil { rows(dashboard).size == 1 }
        assertTrue(dashboard.texts().contains("9 Willow Court"))

        // "215" is inside every MLS number but starts none of them, and no address contains it.
        search.setQuery("215", false)
        // rows is empty once the list is hidden, so this wait also ends when the empty message
        // replaces the list.
        waitUntil { rows(dashboard).isEmpty() }
        assertTrue(dashboard.texts().containsAll(listOf("No matches", "No listing matches your search.")))
    }

    @Test
    fun userWithoutListingsSeesEmptyStateAndOpensEditLink() {
        signIn("lee.chen", "Quiet-Street9")
        val dashboard = openDashboard()
        waitUntil { dashboard.findViewById<View>(R.id.empty_layout).isShown }
        assertTrue(dashboard.texts().containsAll(listOf("No listings yet", "Listings you add in Matrix will show up here.")))
        // Search is hidden while there is nothing to filter.
        assertFalse(dashboard.findViewById<View>(R.id.search_view).isShown)

        dashboard.findViewById<View>(R.id.matrix_button).performClick()

        // The link is not started at once, so the test polls for it.
        val browser = waitForStartedActivity(dashboard)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.listings.example/member/500303/edit", browser.dataString)
    }

    @Test
    fun editLinkErrorShowsItsToast() {
        signIn("lee.chen", "Quiet-Street9")
        val dashboard = openDashboard()
        waitUntil { dashboard.findViewById<View>(R.id.empty_layout).isShown }
        // With the member number changed on the server side, the click must end in the error toast
        // and start nothing.
        user("lee.chen").set("memberNumber", "500999")

        dashboard.findViewById<View>(R.id.matrix_button).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == "You can only edit your own listings" }
        assertEquals(null, shadowOf(dashboard).nextStartedActivity)
    }

    // ---------------------------------------------------------------- helpers

    companion object {
        /**
         * Launches the splash screen and gives the intent it started to the dashboard, so the
         * dashboard opens the way the app leads into it.
         */
        fun openDashboardFrom(test: AppTest): DashboardActivity {
            val splash = test.launch(SplashActivity::class.java)
            return test.launch(DashboardActivity::class.java, shadowOf(splash).nextStartedActivity)
        }

        /** The list's rows on screen. */
        fun rows(activity: Activity): List<View> {
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
            // A hidden list gives no rows; otherwise only laid-out children are returned, which
            // the h1000dp config keeps at every listing.
            return if (!list.isShown) emptyList() else (0 until list.childCount).map { list.getChildAt(it) }
        }

        fun pullToRefresh(activity: Activity) {
            val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            // Setting isRefreshing does not call the refresh listener, so the private mListener is
            // read by reflection and called directly, as a real pull would.
            layout.isRefreshing = true
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }

        /** The toolbar on screen whose menu has [itemId]. */
        fun toolbarWith(activity: Activity, itemId: Int): Toolbar =
            views(activity.window.decorView).filterIsInstance<Toolbar>().last { it.isShown && it.menu.findItem(itemId) != null }

        /**
         * Fails unless the menu item was handled.
         */
        fun clickMenu(activity: Activity, itemId: Int) =
            assertTrue(toolbarWith(activity, itemId).menu.performIdentifierAction(itemId, 0))
    }

    private fun openDashboard() = openDashboardFrom(this)

    /**
     * The first row whose visible texts include text; first throws if none does.
     */
    private fun row(activity: Activity, text: String) = rows(activity).first { visibleTexts(it).contains(text) }

    private fun waitForStartedActivity(activity: Activity): Intent {
        var intent: Intent? = null
        // Keeps the first non-null started intent; nextStartedActivity also removes it from the
        // shadow's queue.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
