package com.melrerex.media_uploader.vt

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.get
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.listing
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.openDashboardFrom
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.rows
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.set
import com.melrerex.media_uploader.ui.main.WebViewActivity
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 18, 19, 20, 23 and 32: a listing's virtual tour, its links, the tour builder and its photos. */
@Config(qualifiers = "h1000dp")
class VirtualTourTest : AppTest() {

    @Test
    fun overviewPublishesPreviewsAndDeletesTheTour() {
        val tour = get(listing("84215537"), "tour")!!
        set(tour, "status", "0") // a draft
        links("84215537")[1] = null
        val vt = openTours("1418 Harbor View Drive")
        assertEquals("Draft", text(vt, R.id.har_tour_status_label))
        assertTrue(text(vt, R.id.har_tour_modified_date_label).startsWith("Modified "))

        // The tour has no room connections: publishing asks first.
        vt.findViewById<View>(R.id.har_tour_publish_button).performClick()
        assertEquals("Some rooms are not connected. Publish anyway?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { text(vt, R.id.har_tour_status_label) == "Published" }
        assertEquals(TOUR_URL, text(vt.findViewById(R.id.link_layout_1), R.id.url_text))
        assertEquals(TOUR_URL, links("84215537")[1])
        assertEquals("1", get(tour, "status"))

        vt.findViewById<View>(R.id.har_tour_preview_button).performClick()
        val preview = shadowOf(vt).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, preview.component!!.className)
        assertTrue(preview.extras!!.keySet().any { preview.extras!!.get(it) == "$TOUR_URL?appview=1" })

        vt.findViewById<View>(R.id.har_tour_delete_button).performClick()
        assertEquals("Do you want to delete this tour?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { vt.findViewById<View>(R.id.build_tour_button).isShown }
        assertFalse(vt.findViewById<View>(R.id.har_tour_layout).isShown)
        assertNull(get(listing("84215537"), "tour"))
        assertNull(links("84215537")[1])
    }

    @Test
    fun publishingAndBuildingNeedAFreeLinkAndErrorsShowToasts() {
        val tour = get(listing("84215537"), "tour")!!
        set(tour, "status", "0")
        links("84215537")[1] = "https://example.com/one"
        links("84215537")[2] = "https://example.com/two"
        links("84215538")[1] = "https://example.com/one"
        links("84215538")[2] = "https://example.com/two"
        val vt = openTours("1418 Harbor View Drive")
        vt.findViewById<View>(R.id.har_tour_publish_button).performClick()
        assertEquals("Both tour links are in use. Delete one before publishing.", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("0", get(tour, "status"))

        // A listing without a tour cannot build one while both links are taken.
        val other = openTours("77 Cedar Lane")
        assertFalse(other.findViewById<View>(R.id.build_tour_button).isEnabled)
        assertTrue(other.texts().contains("Both links are in use. Delete one to publish a tour."))

        // Server errors: the tour is gone on the server.
        links("84215537")[2] = null
        val vt2 = openTours("1418 Harbor View Drive")
        set(listing("84215537"), "tour", null)
        vt2.findViewById<View>(R.id.har_tour_publish_button).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Virtual tour 7001 was not found", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        vt2.findViewById<View>(R.id.har_tour_delete_button).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Virtual tour 7001 was not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksAreAddedReplacedAndDeletedWithTheTour() {
        val vt = openTours("1418 Harbor View Drive")
        val link2 = vt.findViewById<View>(R.id.link_layout_2)
        for (url in listOf("https://example.com/tour", "https://example.com/new")) {
            link2.findViewById<View>(R.id.url_text).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            urlField(vt).setText(" $url ")
            vt.findViewById<View>(R.id.save_button).performClick()
            waitUntil { links("84215537")[2] == url && text(link2, R.id.url_text) == url }
        }

        // Deleting the tour's own link also deletes the tour.
        vt.findViewById<View>(R.id.link_layout_1).findViewById<View>(R.id.delete_button).performClick()
        assertEquals("Delete link 1 and unpublish the tour", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { links("84215537")[1] == null }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) // the tour goes 200 ms later
        waitUntil { vt.findViewById<View>(R.id.build_tour_button).isShown }
        assertNull(get(listing("84215537"), "tour"))
        assertEquals("https://example.com/new", links("84215537")[2])
    }

    @Test
    fun linkCheckedBeforeSavingAndServerErrorShown() {
        val vt = openTours("77 Cedar Lane")
        vt.findViewById<View>(R.id.link_layout_1).findViewById<View>(R.id.url_text).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        for ((input, message) in listOf(" " to "Please enter a link.", "www.example.com" to "Please enter a valid web address.",
            "http://nowhere" to "Enter a valid link starting with http:// or https://")) {
            urlField(vt).setText(input)
            vt.findViewById<View>(R.id.save_button).performClick()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(message, dialogMessage())
            clickDialog(DialogInterface.BUTTON_POSITIVE)
        }
        assertNull(links("84215538")[1])
    }

    @Test
    fun builderOpensRoomConnectionsAndDoneWithoutChangesJustCloses() {
        val vt = openTours("1418 Harbor View Drive")
        vt.findViewById<View>(R.id.har_tour_edit_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.done_button)?.isShown == true }
        shown(vt, R.id.har_tour_room_connection_button).performClick()
        waitUntil { vt.texts().contains("Connect rooms") && vt.findViewById<View>(R.id.done_button)?.isShown != true }
        vt.onBackPressed()
        waitUntil { vt.findViewById<View>(R.id.done_button)?.isShown == true }

        vt.findViewById<View>(R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true && vt.findViewById<View>(R.id.done_button) == null }
        assertEquals("Published", text(vt, R.id.har_tour_status_label))
        assertEquals(3, (get(get(listing("84215537"), "tour")!!, "photos") as List<*>).size)
    }

    // ------------------------------------------------------------------ helpers

    private fun shown(vt: Activity, id: Int) = generateSequence(listOf(vt.window.decorView)) { views ->
        views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().first { it.id == id && it.isShown }

    private fun urlField(vt: Activity) = generateSequence(listOf(vt.window.decorView)) { views ->
        views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<android.widget.EditText>().first { it.id == R.id.url_text && it.isShown }

    @Suppress("UNCHECKED_CAST")
    private fun links(mls: String) = get(listing(mls), "links") as Array<String?>

    /** Signs in, opens the listing from the dashboard and its Virtual tours tile, as the user does. */
    private fun openTours(address: String): VirtualTourSelectorActivity {
        if (!signedIn) signIn().also { signedIn = true }
        val dashboard = openDashboardFrom(this)
        waitUntil { rows(dashboard).isNotEmpty() }
        rows(dashboard).first { visibleTexts(it).contains(address) }.performClick()
        waitUntil { dashboard.findViewById<View>(R.id.scroll_view)?.isShown == true }
        dashboard.findViewById<View>(R.id.virtual_tours_add_layout).performClick()
        val vt = launch(VirtualTourSelectorActivity::class.java, shadowOf(dashboard).nextStartedActivity)
        waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true }
        return vt
    }

    private var signedIn = false

    private fun text(root: Activity, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun clickDialog(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    companion object {
        const val TOUR_URL = "https://www.listings.example/3d/M77001"
    }
}
