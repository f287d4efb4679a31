/*
 * Robolectric tests drive the virtual tour screens the way a user would. Each test first edits the
 * shared listing records through StandInStore, setting the tour status, the link slots and the
 * photos. It then opens the tour overview from the dashboard with openTours or openToursFrom,
 * clicks views, answers dialogs and idles the main looper, and finally checks both the screen and
 * the records. Builder tests go on through openBuilder, find the current floor's photo list inside
 * the pager's controller view, and hand back a camera result with takePhoto. Sign-in happens once
 * per test instance, before the dashboard opens.
 */
package com.melrerex.media_uploader.vt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.lespinside.simplepanorama.view.SphericalView
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.listing
import com.melrerex.media_uploader.StandInStore.set
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.openDashboardFrom
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.rows
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.ui.main.WebViewActivity
import com.melrerex.media_uploader.ui.main.virtualtour.tour.TourPhotosAdapter
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity
import java.io.File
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
@Suppress("UNCHECKED_CAST")
class VirtualTourTest : AppTest() {

    @Test
    fun overviewPublishesPreviewsAndDeletesTheTour() {
        // Status "0" makes the tour a draft, so the label reads Draft and publishing is offered.
        // Link slots sit at indexes 1 and 2 of the links array, matching link_layout_1 and
        // link_layout_2; emptying slot 1 leaves room for the published link.
        val tour = listing("84215537").get("tour")!!
        tour.set("status", "0") // a draft
        links("84215537")[1] = null
        val vt = openTours("1418 Harbor View Drive")
        assertEquals("Draft", text(vt, R.id.har_tour_status_label))
        assertTrue(text(vt, R.id.har_tour_modified_date_label).startsWith("Modified "))

        // The tour has no room connections: publishing asks first.
        vt.findViewById<View>(R.id.har_tour_publish_button).performClick()
        assertEquals("Some rooms are not connected. Publish anyway?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Publishing finishes asynchronously, so the label is polled rather than read once.
        waitUntil { text(vt, R.id.har_tour_status_label) == "Published" }
        // A successful publish puts TOUR_URL both in the first link row on screen and in slot 1 of
        // the record, and sets the stored status to "1".
        assertEquals(TOUR_URL, text(vt.findViewById(R.id.link_layout_1), R.id.url_text))
        assertEquals(TOUR_URL, links("84215537")[1])
        assertEquals("1", tour.get("status"))

        vt.findViewById<View>(R.id.har_tour_preview_button).performClick()
        val preview = shadowOf(vt).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, preview.component!!.className)
        // The extra is matched by value only: any extra equal to TOUR_URL with "?appview=1"
        // appended passes, whatever its key.
        assertTrue(preview.extras!!.keySet().any { preview.extras!!.get(it) == "$TOUR_URL?appview=1" })

        vt.findViewById<View>(R.id.har_tour_delete_button).performClick()
        assertEquals("Do you want to delete this tour?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Deleting swaps the tour layout for the build button, and the record loses both its tour
        // and the tour's link in slot 1.
        waitUntil { vt.findViewById<View>(R.id.build_tour_button).isShown }
        assertFalse(vt.findViewById<View>(R.id.har_tour_layout).isShown)
        assertNull(listing("84215537").get("tour"))
        assertNull(links("84215537")[1])
    }

    @Test
    fun publishingAndBuildingNeedAFreeLinkAndErrorsShowToasts() {
        // Both slots are filled on both listings, so one listing is refused publishing and the
        // other is refused building.
        val tour = listing("84215537").get("tour")!!
        tour.set("status", "0")
        links("84215537")[1] = "https://example.com/one"
        links("84215537")[2] = "https://example.com/two"
        links("84215538")[1] = "https://example.com/one"
        links("84215538")[2] = "https://example.com/two"
        val vt = openTours("1418 Harbor View Drive")
        vt.findViewById<View>(R.id.har_tour_publish_button).performClick()
        assertEquals("Both tour links are in use. Delete one before publishing.", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming the refusal only dismisses it; no request is made and the status stays "0".
        assertEquals("0", tour.get("status"))

        // A listing without a tour cannot build one while both links are taken.
        val other = openTours("77 Cedar Lane")
        // With both slots taken the build button stays visible but disabled, and a hint explains
        // why.
        assertFalse(other.findViewById<View>(R.id.build_tour_button).isEnabled)
        assertTrue(other.texts().contains("Both links are in use. Delete one to publish a tour."))

        // Server errors: the tour is gone on the server.
        links("84215537")[2] = null
        // Slot 2 is freed so the link check passes. The tour is then removed from the record after
        // the screen has loaded it, so the requests still carry tour id 7001 and the server
        // answers with an error.
        val vt2 = openTours("1418 Harbor View Drive")
        listing("84215537").set("tour", null)
        vt2.findViewById<View>(R.id.har_tour_publish_button).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Virtual tour 7001 was not found", ShadowToast.getTextOfLatestToast())
        // Clearing the latest toast makes the next wait see the delete error rather than the
        // publish error left over.
        ShadowToast.reset()
        vt2.findViewById<View>(R.id.har_tour_delete_button).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Virtual tour 7001 was not found", ShadowToast.getTextOfLatestToast())

        // The links cannot be fetched (the listing went to another agent): the toast, and the overview shows.
        ShadowToast.reset()
        // The owner change runs through beforeTile, after the dashboard has shown the listing but
        // before the tile is tapped. Only the links request fails, and the overview still opens
        // with its build button.
        val vt3 = openToursFrom(this, "77 Cedar Lane") { listing("84215538").set("owner", "sam.ortiz") }
        assertEquals("Listing 84215538 was not found", ShadowToast.getTextOfLatestToast())
        assertTrue(vt3.findViewById<View>(R.id.build_tour_button).isShown)
    }

    @Test
    fun linksAreAddedReplacedAndDeletedWithTheTour() {
        val vt = openTours("1418 Harbor View Drive")
        val link2 = vt.findViewById<View>(R.id.link_layout_2)
        // The second address replaces the first in the same slot. Each is typed with surrounding
        // spaces but awaited unpadded, so a save passes only if the input was trimmed.
        for (url in listOf("https://example.com/tour", "https://example.com/new")) {
            link2.findViewById<View>(R.id.url_text).performClick()
            // Idling lets the edit sheet open before urlField looks for its field.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            urlField(vt).setText(" $url ")
            vt.findViewById<View>(R.id.save_button).performClick()
            waitUntil { links("84215537")[2] == url && text(link2, R.id.url_text) == url }
        }

        // Deleting the tour's own link also deletes the tour.
        vt.findViewById<View>(R.id.link_layout_1).findViewById<View>(R.id.delete_button).performClick()
        // This confirmation carries its text in the dialog title, not in the message view that
        // dialogMessage reads.
        assertEquals("Delete link 1 and unpublish the tour", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { links("84215537")[1] == null }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) // the tour goes 200 ms later
        // Build button shown again means the overview has dropped the tour after the delayed
        // removal.
        waitUntil { vt.findViewById<View>(R.id.build_tour_button).isShown }
        assertNull(listing("84215537").get("tour"))
        // Removing slot 1 leaves slot 2 as it was.
        assertEquals("https://example.com/new", links("84215537")[2])
    }

    @Test
    fun linkCheckedBeforeSavingAndServerErrorShown() {
        val vt = openTours("77 Cedar Lane")
        vt.findViewById<View>(R.id.link_layout_1).findViewById<View>(R.id.url_text).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Each input fails a different check and must raise its own alert message; the sheet stays
        // open, so the same field is reused on the next pass.
        for ((input, message) in listOf(" " to "Please enter a link.", "www.example.com" to "Please enter a valid web address.",
            "http://nowhere" to "Enter a valid link starting with http:// or https://")) {
            urlField(vt).setText(input)
            vt.findViewById<View>(R.id.save_button).performClick()
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true } // the alert, not the sheet under it
            assertEquals(message, dialogMessage())
            clickDialog(DialogInterface.BUTTON_POSITIVE)
        }
        // None of the rejected inputs reached the record.
        assertNull(links("84215538")[1])
    }

    @Test
    fun builderOpensRoomConnectionsAndDoneWithoutChangesJustCloses() {
        val vt = openTours("1418 Harbor View Drive")
        vt.findViewById<View>(R.id.har_tour_edit_button).performClick()
        // The done button appears only once the builder is open.
        waitUntil { vt.findViewById<View>(R.id.done_button)?.isShown == true }
        shown(vt, R.id.har_tour_room_connection_button).performClick()
        // The room connections screen hides the builder's done button; pressing back returns to
        // the builder and shows it again.
        waitUntil { vt.texts().contains("Connect rooms") && vt.findViewById<View>(R.id.done_button)?.isShown != true }
        vt.onBackPressed()
        waitUntil { vt.findViewById<View>(R.id.done_button)?.isShown == true }

        // Done with no changes returns to the overview without a save: the status stays Published
        // and the three seeded photos remain.
        vt.findViewById<View>(R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true && vt.findViewById<View>(R.id.done_button) == null }
        assertEquals("Published", text(vt, R.id.har_tour_status_label))
        assertEquals(3, (listing("84215537").get("tour")!!.get("photos") as List<*>).size)
    }

    @Test
    fun builderReordersDeletesAddsFromTheCameraSavesAndPublishesANewTour() {
        val vt = openBuilder("1418 Harbor View Drive", R.id.har_tour_edit_button)
        assertEquals(listOf("Living Room", "Kitchen"), roomNames(vt))
        // The user drags Kitchen before Living Room: the drag manager drops it with onMoveItem.
        WrapperAdapterUtils.findWrappedAdapter(grid(vt).adapter, TourPhotosAdapter::class.java).onMoveItem(1, 0)
        settle()
        assertEquals(listOf("Kitchen", "Living Room"), roomNames(vt))
        // Any change in the builder shows this unsaved-changes hint.
        assertTrue(vt.texts().contains("Save to upload your changes"))

        // Floor 2: Master Bedroom opened and deleted.
        vt.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        settle()
        photoRows(vt).single().performClick()
        settle()
        shown(vt, R.id.delete_button).performClick()
        assertEquals("Delete this photo?", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        settle()
        // A deleted photo keeps its row, marked Deleted. It leaves the record and storage only
        // when the tour is saved, as the seed_900103.jpg check below shows.
        assertEquals(listOf("Master Bedroom", "Deleted"), visibleTexts(photoRows(vt).single()))

        // Add photo: the camera returns a 360 photo and the builder opens it for editing; Done puts it on floor 1.
        grid(vt).let { it.getChildAt(it.childCount - 1) }.also { assertEquals(listOf("Add photo"), visibleTexts(it)) }.performClick()
        val file = takePhoto(vt, "84215537")
        shown(vt, R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.spherical_view) == null }
        settle()
        // The new photo goes last on floor 1, with no name and not yet uploaded.
        assertEquals(listOf("Unnamed room", "Not uploaded"), visibleTexts(photoRows(vt).last()))

        shown(vt, R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true && vt.findViewById<View>(R.id.done_button) == null }
        // After saving, orders are renumbered 1 to 3 in screen order, and the new, unnamed photo
        // comes last. Every photo is on floor 1 because the floor-2 photo was deleted.
        val photos = tourPhotos("84215537").sortedBy { it.get("order") as Int }
        assertEquals(listOf("Kitchen" to 1, "Living Room" to 2, "" to 3), photos.map { it.get("name") to it.get("order") })
        assertEquals(listOf(1, 1, 1), photos.map { it.get("floor") })
        // The upload keeps the local file name under vt360/<tour id>/ with identical bytes. The
        // thumbnail is rescaled to 400 pixels wide from the 2048-wide photo.
        assertTrue(file.readBytes().contentEquals(stored("vt360/7001/" + file.name)))
        assertEquals(400, thumbnailWidth("vt360/7001/" + file.name.replace(".jpg", "_thumb.jpg")))
        assertNull(stored("vt360/7001/seed_900103.jpg"))

        // A listing without a tour: the camera opens by itself; Publish creates, saves and publishes the tour.
        val other = openBuilder("77 Cedar Lane", R.id.build_tour_button)
        // A listing without a tour opens the builder for a tour still marked New.
        assertTrue(other.texts().contains("New"))
        // The camera is started after a delay; idling 200 ms lets it start before takePhoto looks
        // for it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        val second = takePhoto(other, "84215538")
        shown(other, R.id.done_button).performClick()
        waitUntil { other.findViewById<View>(R.id.publish_button)?.isShown == true }
        other.findViewById<View>(R.id.publish_button).performClick()
        // Publishing from the builder asks the same connection question as the overview does.
        assertEquals("Some rooms are not connected. Publish anyway?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { other.findViewById<View>(R.id.done_button) == null && other.findViewById<View>(R.id.har_tour_layout)?.isShown == true }
        assertEquals("Published", text(other, R.id.har_tour_status_label))
        val tour = listing("84215538").get("tour")!!
        assertEquals("1", tour.get("status"))
        assertEquals(listOf(second.name), tourPhotos("84215538").map { it.get("file") })
        assertTrue(second.readBytes().contentEquals(stored("vt360/${tour.get("id")}/" + second.name)))
        // The server's link for the new tour lands in slot 1, the slot left free.
        assertEquals("https://www.listings.example/3d/M77002", links("84215538")[1])
        // The overview shows the server's links: the tour's own in row 1.
        waitUntil { text(other.findViewById(R.id.link_layout_1), R.id.url_text) == "https://www.listings.example/3d/M77002" }
    }

    @Test
    fun editPhotoChangesFloorRoomNameDescriptionAndStartView() {
        tourPhotos("84215537").first { it.get("id") == 900101L }.set("thumb", "12.jpg") // a short file name
        val vt = openBuilder("1418 Harbor View Drive", R.id.har_tour_edit_button)
        photoRows(vt).first().performClick()
        // Each pass idles 50 ms until the panorama bitmap is loaded, since loading happens off the
        // main thread.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); panorama(vt) != null }
        assertTrue(vt.texts().containsAll(listOf("1st Floor", "Living Room", "Open living area")))
        // Spinner position 1 is the second floor, stored later as floor 2.
        vt.findViewById<Spinner>(R.id.floor_spinner).setSelection(1)

        // Room name: suggestions from the server's room list as the user types; one is picked.
        vt.findViewById<View>(R.id.room_name_text).performClick()
        settle()
        vt.findViewById<EditText>(R.id.name_text).setText("bath")
        // Typing filters the room list; "bath" yields both names containing it, whatever the case.
        waitUntil { suggestions(vt) == listOf("Bathroom", "Master Bathroom") }
        // Child 1 of the suggestion list is the second suggestion.
        grid(vt, R.id.recycler_view).getChildAt(1).performClick()
        assertEquals("Master Bathroom", vt.findViewById<EditText>(R.id.name_text).text.toString())
        shown(vt, R.id.done_button).performClick()
        settle()
        assertEquals("Master Bathroom", text(vt, R.id.room_name_text))

        // The list is kept: a room the server adds later is not suggested; the user types it.
        (ClassLoader.getSystemClassLoader().loadClass("standin.Store").getDeclaredField("ROOM_NAMES")
            .apply { isAccessible = true }.get(null) as MutableList<String>).add("Sun Room")
        vt.findViewById<View>(R.id.room_name_text).performClick()
        settle()
        vt.findViewById<EditText>(R.id.name_text).setText("Sun Room")
        settle()
        assertEquals(emptyList<String>(), suggestions(vt))
        shown(vt, R.id.done_button).performClick()
        settle()

        // The description is typed padded and stored trimmed.
        vt.findViewById<EditText>(R.id.description_text).setText(" Bright corner ")
        // The user turns the view to choose where the tour starts.
        val sphere = vt.findViewById<View>(R.id.spherical_view)
        // A drag from x 300 to x 200 at y 100 turns the view. The start view is saved as a yaw,
        // which must come out above zero.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)) {
            sphere.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        }
        shown(vt, R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.spherical_view) == null }
        // The edited photo now sits on floor 2, after Master Bedroom, which was not deleted in
        // this test.
        vt.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        settle()
        assertEquals(listOf("Master Bedroom", "Sun Room"), roomNames(vt))

        shown(vt, R.id.done_button).performClick()
        waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true && vt.findViewById<View>(R.id.done_button) == null }
        val photo = tourPhotos("84215537").first { it.get("id") == 900101L }
        assertEquals(listOf("Sun Room", "Bright corner", 2), listOf(photo.get("name"), photo.get("description"), photo.get("floor")))
        assertTrue(photo.get("yaw") as Float > 0f)
        // Editing the photo re-uploads its thumbnail under its "12.jpg" name, 400 pixels wide.
        assertEquals(400, thumbnailWidth("vt360/7001/12.jpg"))
        // The overview fetches its links again after the save: the tour's own link is back in row 1.
        waitUntil { text(vt.findViewById(R.id.link_layout_1), R.id.url_text) == TOUR_URL }
    }

    @Test
    fun builderChecksPublishableDiscardAndErrors() {
        listing("84215537").get("tour")!!.set("status", "0")
        // Slot 1 already holds the tour's link, so filling slot 2 leaves no free slot.
        links("84215537")[2] = "https://example.com/two"
        // A file name that is not in storage makes this photo fail to load.
        tourPhotos("84215537").first { it.get("id") == 900102L }.set("file", "missing.jpg")
        val vt = openBuilder("1418 Harbor View Drive", R.id.har_tour_edit_button)
        vt.findViewById<View>(R.id.publish_button).performClick()
        assertEquals("Both tour links are in use. Delete one before publishing.", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        // A photo that cannot be loaded.
        photoRows(vt)[1].performClick()
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not load the photo.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Deleting the unloadable photo gives the builder an unsaved change for the back-press
        // check.
        shown(vt, R.id.delete_button).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        settle()

        // Back with a change asks first; Cancel stays.
        vt.onBackPressed()
        assertEquals("Your changes are not saved. Do you want to discard them?", dialogMessage())
        // The negative button cancels the discard and keeps the builder open.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(vt.findViewById<View>(R.id.done_button).isShown)

        // Saving fails: the tour is gone on the server.
        val tour = listing("84215537").get("tour")
        listing("84215537").set("tour", null)
        vt.findViewById<View>(R.id.done_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Virtual tour 7001 was not found", ShadowToast.getTextOfLatestToast())
        listing("84215537").set("tour", tour)

        // Discard leaves the tour as it was.
        vt.onBackPressed()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { vt.findViewById<View>(R.id.done_button) == null && vt.findViewById<View>(R.id.scroll_view)?.isShown == true }
        // Discarding undoes the deletion in the builder: all three photos remain.
        assertEquals(3, tourPhotos("84215537").size)
    }

    // ------------------------------------------------------------------ helpers
    private fun settle() = waitUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); true }

    private fun openBuilder(address: String, button: Int): VirtualTourSelectorActivity {
        val vt = openTours(address)
        vt.findViewById<View>(button).performClick()
        // The builder is open once its done button shows; settle then lets its grid lay out.
        waitUntil { vt.findViewById<View>(R.id.done_button)?.isShown == true }
        settle()
        return vt
    }

    /** The list on screen: the current floor's photo grid, or the room name suggestions. */
    private fun grid(vt: Activity, id: Int = R.id.recycler_view): RecyclerView {
        // With a pager on screen, the search starts at the current page's top controller view, so
        // grids on other floors are skipped. Otherwise the whole window is searched.
        val pager = vt.findViewById<ViewPager?>(R.id.view_pager)
        val root = pager?.let { (it.adapter as RouterPagerAdapter).getRouter(it.currentItem)!!.backstack.last().controller().view } ?: vt.window.decorView
        return views(root!!).filterIsInstance<RecyclerView>().first { it.id == id && it.isShown }
    }

    /**
     * Only children holding a status_text count as photo rows, which leaves out the Add photo
     * tile.
     */
    private fun photoRows(vt: Activity) = grid(vt).let { g -> (0 until g.childCount).map(g::getChildAt) }.filter { it.findViewById<View>(R.id.status_text) != null }

    private fun roomNames(vt: Activity) = photoRows(vt).map { text(it, R.id.room_name_text) }

    /**
     * Suggestions are every child of the visible list, read by their room name text.
     */
    private fun suggestions(vt: Activity) = grid(vt).let { g -> (0 until g.childCount).map { text(g.getChildAt(it), R.id.room_name_text) } }

    /** The builder started the camera; it hands back a 2:1 360 photo as NewPhotoController does. */
    private fun takePhoto(vt: Activity, mls: String): File {
        // The builder must have started VirtualTourCameraActivity for a result; this consumes that
        // start.
        val started = shadowOf(vt).nextStartedActivityForResult
        assertEquals(VirtualTourCameraActivity::class.java.name, started.intent.component!!.className)
        val file = File(vt.externalCacheDir, "${mls}_360_${System.currentTimeMillis()}.jpg")
        // A 2048 by 1024 bitmap gives the 2:1 shape of a 360 photo, saved as JPEG at quality 90.
        val bitmap = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff5b8fb8.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The id is the negated current time, so it is negative, unlike seeded ids such as 900101.
        // The thumbnail name is the file name with _thumb before .jpg.
        val photo = ListingVirtualTourPhoto(-System.currentTimeMillis(), "", "", 1, 0f, 0f, 0, Uri.fromFile(file), file.name,
            null, file.name.replace(".jpg", "_thumb.jpg"), false, true)
        // The result is delivered to the same intent the builder started, with the photo under
        // EXTRA_NEW_PHOTO.
        shadowOf(vt).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("EXTRA_NEW_PHOTO", photo))
        // The builder opens the returned photo for editing; this waits until its panorama has
        // loaded.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); panorama(vt) != null }
        return file
    }

    private fun panorama(vt: Activity): Bitmap? {
        val view = vt.findViewById<SphericalView>(R.id.spherical_view) ?: return null
        // The private panorama field of SphericalView is read by reflection; it stays null until a
        // bitmap is loaded.
        return SphericalView::class.java.getDeclaredField("panorama").apply { isAccessible = true }.get(view) as Bitmap?
    }

    /**
     * Throws if the listing has no tour, so it is only called while a tour exists.
     */
    private fun tourPhotos(mls: String) = listing(mls).get("tour")!!.get("photos") as List<Any>

    /** What the storage stand-in holds under [key] of the pictures bucket. */
    private fun stored(key: String) = StandInStore.stored("pictures.bucket.example", key)

    /**
     * The stored bytes are decoded to check the width of the uploaded image; a missing key throws.
     */
    private fun thumbnailWidth(key: String) = stored(key)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size).width }


    /**
     * Several screens can hold views with the same id, so the first one actually shown is taken.
     */
    private fun shown(vt: Activity, id: Int) = views(vt.window.decorView).first { it.id == id && it.isShown }

    /**
     * url_text also names the link rows' text views, so only a visible EditText matches the edit
     * sheet's field.
     */
    private fun urlField(vt: Activity) =
        views(vt.window.decorView).filterIsInstance<android.widget.EditText>().first { it.id == R.id.url_text && it.isShown }

    @Suppress("UNCHECKED_CAST")
    private fun links(mls: String) = listing(mls).get("links") as Array<String?>

    private fun openTours(address: String): VirtualTourSelectorActivity {
        // Signing in once per test instance lets a test open the tours screen several times.
        if (!signedIn) signIn().also { signedIn = true }
        return openToursFrom(this, address)
    }

    private var signedIn = false

    private fun text(root: Activity, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Throws a cast error if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun clickDialog(which: Int) {
        dialog().getButton(which).performClick()
        // Idling runs the button's callbacks and any follow-up work before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * The link the server reports for the seeded tour once it is published.
         */
        const val TOUR_URL = "https://www.listings.example/3d/M77001"

        /** Opens the listing from the dashboard and its Virtual tours tile, as the user does; [beforeTile] runs just before the tile is tapped. */
        fun openToursFrom(test: AppTest, address: String, beforeTile: () -> Unit = {}): VirtualTourSelectorActivity {
            val dashboard = openDashboardFrom(test)
            test.waitUntil { rows(dashboard).isNotEmpty() }
            rows(dashboard).first { test.visibleTexts(it).contains(address) }.performClick()
            test.waitUntil { dashboard.findViewById<View>(R.id.scroll_view)?.isShown == true }
            beforeTile()
            dashboard.findViewById<View>(R.id.virtual_tours_add_layout).performClick()
            // The tours screen is launched with the intent the dashboard started, so it receives
            // the same extras.
            val vt = test.launch(VirtualTourSelectorActivity::class.java, shadowOf(dashboard).nextStartedActivity)
            // Waiting for scroll_view means the overview has loaded.
            test.waitUntil { vt.findViewById<View>(R.id.scroll_view)?.isShown == true }
            return vt
        }
    }
}
