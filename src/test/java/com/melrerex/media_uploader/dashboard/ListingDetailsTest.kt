/*
 * Drives the signed-in dashboard into a listing's details screen with Robolectric, checking its
 * toolbar, sections and preview links against the server data in StandInStore. Each test signs in,
 * opens the dashboard through DashboardTest's helpers and waits for its three rows before acting,
 * because rows load asynchronously. The open helper clicks a row by its visible address and then
 * waits for the details scroll view, so later checks read the details screen and not the list.
 * Changes made in the store between steps only show after a reload, such as a pull to refresh or a
 * fresh load.
 */
package com.melrerex.media_uploader.dashboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.listing
import com.melrerex.media_uploader.StandInStore.static
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.clickMenu
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.openDashboardFrom
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.pullToRefresh
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.rows
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.toolbarWith
import com.melrerex.media_uploader.ui.main.DashboardActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: a listing's details and its preview on the public site. */
@Config(qualifiers = "h1000dp") // every listing row fits on screen
class ListingDetailsTest : AppTest() {

    @Test
    fun listingDetailsShowTheSectionsTheListingAllows() {
        signIn()
        val dashboard = openDashboardFrom(this)
        // The signed-in user's data gives three rows, and clicking before they appear would find
        // no row.
        waitUntil { rows(dashboard).size == 3 }

        open(dashboard, "77 Cedar Lane")
        val toolbar = detailsToolbar(dashboard)
        assertEquals("77 Cedar Lane", toolbar.title)
        assertEquals("Bay City, TX 77414", toolbar.subtitle)
        // containsAll ignores any other texts on screen, so this only checks that each section
        // label is present; the photo count matches the three photos before one is removed below.
        assertTrue(dashboard.texts().containsAll(listOf("Virtual tours", "3 photos", "Preview on Listings", "Audio tour")))
        assertTrue(dashboard.findViewById<View>(R.id.video_completed_layout).isShown)
        // The video is 20 days old, and its label uses the abbreviated month, a two-digit day and
        // a four-digit year; building it from today keeps the check independent of the run date.
        val videoDate = LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("MMM dd, yyyy"))
        assertEquals("Created $videoDate", dashboard.findViewById<TextView>(R.id.video_date_label).text.toString())
        assertTrue(dashboard.findViewById<View>(R.id.audio_add_layout).isShown)
        assertTrue(toolbar.menu.findItem(R.id.menu_preview).isVisible)

        // Pull to refresh shows a photo deleted on the server.
        (listing("84215538").get("photos") as MutableList<*>).removeAt(2)
        // Removing index 2 leaves two of three photos, and the count changes only if the refresh
        // fetches the listing again, so the wait proves the reload reached the server.
        pullToRefresh(dashboard)
        waitUntil { dashboard.texts().contains("2 photos") }

        // A listing whose photos and audio may not be edited shows neither section.
        dashboard.onBackPressed()
        // Going back reloads the list, so the test waits again for all three rows before opening
        // the next listing.
        waitUntil { rows(dashboard).size == 3 }
        open(dashboard, "9 Willow Court")
        assertEquals("9 Willow Court", detailsToolbar(dashboard).title)
        // isShown is false whether the section itself or one of its parents is hidden, so these
        // checks hold however the layout hides them.
        assertFalse(dashboard.findViewById<View>(R.id.photos_layout).isShown)
        assertFalse(dashboard.findViewById<View>(R.id.audio_layout).isShown)
        assertTrue(dashboard.texts().contains("Video waiting for your approval"))
    }

    @Test
    fun loadErrorShowsToastAndClosesWhenAskedTo() {
        signIn()
        val dashboard = openDashboardFrom(this)
        waitUntil { rows(dashboard).size == 3 }
        (static("LISTINGS") as MutableMap<*, *>).remove("84215537") // gone from the server: 404

        // The row still shows the removed listing because the dashboard loaded before the removal,
        // so only the details request fails.
        rows(dashboard).first { visibleTexts(it).contains("1418 Harbor View Drive") }.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load the listing." }
        // Opened from the list, the details screen stays on its loading layout after the error and
        // does not close.
        assertTrue(dashboard.findViewById<View>(R.id.loading_layout).isShown)

        // Opened from a notification, the screen closes on its first failure.
        ShadowToast.reset()
        // createListingIntent points at the same missing listing, so the activity starts straight
        // into a details load that fails.
        val fromNotification = Robolectric.buildActivity(DashboardActivity::class.java,
            DashboardActivity.createListingIntent(app, "84215537", "A")).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load the listing." }
        waitUntil { fromNotification.findViewById<View>(R.id.loading_layout) == null }
        // The main toolbar shows the app's own title again, so the activity fell back to its
        // dashboard and did not finish.
        assertEquals("Media Uploader", fromNotification.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun previewOpensTheListingsShareUrl() {
        signIn()
        val dashboard = openDashboardFrom(this)
        waitUntil { rows(dashboard).size == 3 }
        open(dashboard, "77 Cedar Lane")

        // nextStartedActivity pops one queued intent, so each capture belongs to the click just
        // before it.
        dashboard.findViewById<View>(R.id.preview_on_har_button).performClick()
        val fromButton = shadowOf(dashboard).nextStartedActivity
        clickMenu(dashboard, R.id.menu_preview)
        val fromMenu = shadowOf(dashboard).nextStartedActivity

        for (intent in listOf(fromButton, fromMenu)) {
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(SHARE_URL, intent.dataString)
        }
        // A third pop returning null shows that each entry point started exactly one activity.
        assertNull(shadowOf(dashboard).nextStartedActivity)
    }

    private fun open(dashboard: Activity, address: String) {
        rows(dashboard).first { visibleTexts(it).contains(address) }.performClick()
        // The safe call covers the time before the details view exists, when findViewById returns
        // null.
        waitUntil { dashboard.findViewById<View>(R.id.scroll_view)?.isShown == true }
    }

    private fun detailsToolbar(activity: Activity) = toolbarWith(activity, R.id.menu_preview)

    companion object {
        // The link ends in the number of the listing opened in previewOpensTheListingsShareUrl,
        // the same listing whose photos the first test edits.
        const val SHARE_URL = "https://www.listings.example/listing/84215538"
    }
}
