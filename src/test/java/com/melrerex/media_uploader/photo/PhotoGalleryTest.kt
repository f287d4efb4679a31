/*
 * Tests the listing photo gallery end to end on top of PhotoTest's navigation, picker and dialog
 * steps. It covers captions, camera capture, gallery picks, deletion, reordering, saving, the
 * 50-photo limit, the locked state while the server processes photos, and save errors. The helpers
 * here add what only this screen needs: a camera activity that answers ACTION_IMAGE_CAPTURE,
 * caption editing through a row's editor, toolbar action items found by title, and a drop that
 * calls the drag adapter directly. Each test opens the gallery fresh and changes it through taps
 * and simulated activity results. It then checks the screen's texts, the files in the cache, or
 * the photos the repository reads back from the API.
 */
package com.melrerex.media_uploader.photo

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.main.photo.ListingPhotoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 10: manage a listing's photos (Photos screen of the listing details). */
class PhotoGalleryTest : PhotoTest() {

    /** A camera app on the phone, and the permission to use it. */
    private fun installCamera(grant: Boolean) {
        // Robolectric's package manager knows no apps. The activity, plus a DEFAULT-category
        // filter for ACTION_IMAGE_CAPTURE, makes an implicit capture intent resolve to it.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With grant false the CAMERA permission stays ungranted, so tapping Take a photo leads to
        // the permission request that cameraPermissionDenied answers.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Tapping a row opens an editor with exactly one EditText, and single() fails the test if
     * there are none or several. Save in that editor changes only the screen's unsaved state,
     * which the caller then sees as "You have unsaved changes.".
     */
    private fun caption(gallery: Activity, row: String, text: String) {
        gallery.row(row).performClick()
        settle()
        gallery.window.decorView.all<EditText>().single().setText(text)
        gallery.tap(R.id.save_button)
    }

    /**
     * Taps the first ActionMenuItemView in the window whose text equals title. first() throws if
     * no shown toolbar or action mode has that item.
     */
    private fun Activity.actionItem(title: String) =
        window.decorView.all<ActionMenuItemView>().first { it.text == title }.performClick().also { settle() }

    /**
     * Ends a drag of the photo at [from] onto [to] as RecyclerViewDragDropManager does: only where the
     * adapter accepts the drop. (Its per-frame auto-scroll never lets Robolectric's looper go idle, so
     * the gesture is not replayed.)
     */
    private fun drop(list: RecyclerView, from: Int, to: Int) {
        // findWrappedAdapter reaches ListingPhotoAdapter inside the drag-drop library's wrapper
        // adapters. onCheckCanDrop is asked first, so a move the adapter refuses leaves the list
        // unchanged, as a refused drop would.
        WrapperAdapterUtils.findWrappedAdapter(list.adapter, ListingPhotoAdapter::class.java).apply {
            if (onCheckCanDrop(from, to)) onMoveItem(from, to)
        }
        settle()
    }

    @Test
    fun managePhotos() {
        // This listing starts with three photos: one capture brings the count to 4. The caption
        // argument is only a text to wait for before returning.
        val gallery = openPhotos("77 Cedar Lane", "Street view")
        assertTrue(gallery.texts().containsAll(listOf("Photos", "Save", "Street view", "Den", "Reorder", "Add", "Delete")))

        caption(gallery, "Den", "Den with fireplace")
        assertTrue(gallery.texts().containsAll(listOf("You have unsaved changes.", "Street view", "Den with fireplace")))

        // Add -> Take a photo: the camera app writes into the file the app hands it
        installCamera(grant = true)
        gallery.tap(R.id.add_button)
        // The add sheet is a dialog. Its take-photo button starts the capture intent, which
        // Robolectric records instead of launching.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo_button).performClick()
        val capture = shadowOf(gallery).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // EXTRA_OUTPUT is the content URI the camera must write to. Its last path segment is the
        // file's name under the cache root.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // the provider's "cache" root is the app's cache folder
        assertEquals("content://com.melrerex.media_uploader.provider/cache/", output.toString().substringBeforeLast('/') + "/")
        // Plays the camera app's part. It writes a 640x480 JPEG at quality 90 into cacheDir under
        // that name, then returns RESULT_OK with an empty intent, because with EXTRA_OUTPUT the
        // picture is in the file and not in the result.
        File(app.cacheDir, output.lastPathSegment!!).outputStream().use { picture(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, Intent())
        // The photo is prepared off the main thread, so the count is polled: 3 photos plus 1
        // capture gives 4.
        waitUntil { gallery.count() == 4 }
        settle()

        // Add -> Choose from gallery: two documents at once
        pick(gallery, jpeg("kitchen.jpg", 800, 600), jpeg("garden.jpg", 600, 800))
        waitUntil { gallery.count() == 6 }
        settle()

        // Delete the photo without a caption (third)
        gallery.tap(R.id.delete_button)
        assertTrue(dialogTexts().contains("Tap photos to select them, then tap Delete."))
        dismissDialog()
        // Adapter position 2 is the third seeded photo, the one without a caption. Tapping it
        // selects it, and the toolbar's Delete removes it at once: 6 becomes 5.
        gallery.list().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        gallery.actionItem("Delete")
        assertEquals(5, gallery.count())

        // Reorder: the first photo (Street view) moves to the third place
        gallery.tap(R.id.reorder_button)
        assertTrue(dialogTexts().contains("Touch and hold a photo, then drag it to its new place."))
        dismissDialog()
        // (by way of the last place)
        drop(gallery.list(), 0, 4)
        assertEquals("Street view", WrapperAdapterUtils.findWrappedAdapter(gallery.list().adapter, ListingPhotoAdapter::class.java).items.last().description)
        drop(gallery.list(), 4, 2)
        // Apply ends reorder mode and keeps the new order as an unsaved change.
        gallery.actionItem("Apply")

        // Saving runs asynchronously, so the test waits for the screen to finish.
        gallery.tap(R.id.save_button)
        waitUntil { gallery.isFinishing }
        // the new photos show from their files until the server has processed them
        closeActivities()
        // Three new photos remain after the deletion (the capture and the two picks), hence three
        // cache files named with the listing id and _PIC_.
        assertEquals(3, app.externalCacheDir!!.list()!!.count { it.startsWith("84215538_PIC_") })

        // Sorted by order, the list matches the reorder. Positions 0 and 2 are the kept seeded
        // photos with their seeded file names. Positions 1, 3 and 4 are the capture and the two
        // picks, which now point at the upload path for this listing id.
        val photos = remotePhotos("84215538")
        assertEquals(listOf("Den with fireplace", "", "Street view", "", ""), photos.map { it.description })
        assertTrue(photos[0].url.toString().endsWith("/seed_310012.jpg"))
        assertTrue(photos[2].url.toString().endsWith("/seed_310011.jpg"))
        for (i in listOf(1, 3, 4)) {
            assertTrue(photos[i].url.toString(), photos[i].url.toString().startsWith("https://content.listings.example/matrix_media_upload/84215538/"))
        }
    }

    @Test
    fun changesAreLockedWhileTheServerProcessesThem() {
        // Saving one caption change leaves this listing's photos processing on the server, and the
        // reopened screen shows that state.
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        caption(gallery, "Living room", "Living room with view")
        gallery.tap(R.id.save_button)
        waitUntil { gallery.isFinishing }

        val again = reopenPhotos("Living room with view")
        assertTrue("Processing photos…" in again.texts())
        for (action in listOf<() -> Unit>({ again.tap(R.id.save_button) }, { again.tap(R.id.add_button) },
                { again.tap(R.id.delete_button) }, { again.row("Front of the house").performClick() })) {
            // Resetting makes getLatestDialog return null unless this action opens a dialog, so a
            // leftover dialog from the previous action cannot satisfy the check.
            org.robolectric.shadows.ShadowDialog.reset()
            action()
            assertTrue(dialogTexts().containsAll(listOf("Please wait until the photos are processed.", "OK")))
        }
        // The row tap opened no caption editor, and none of the actions closed the screen.
        assertTrue(again.window.decorView.all<EditText>().isEmpty())
        assertFalse(again.isFinishing)
    }

    @Test
    fun photoLimitOfFifty() {
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        val small = jpeg("small.jpg", 64, 48)

        // a batch that would pass 50 is refused whole
        pick(gallery, *Array(47) { small })
        settle()
        // 4 + 47 = 51 is over 50, so the whole batch is refused. The dialog offers 50 − 4 = 46
        // more, and nothing is added.
        assertTrue(dialogTexts().containsAll(listOf("Too many photos", "This listing has 4 photos. You can add 46 more.", "OK")))
        assertEquals(4, gallery.count())
        dismissDialog()

        pick(gallery, *Array(46) { small })
        // Preparing 46 photos takes longer, so the wait is raised to 30 s: 4 + 46 = 50.
        waitUntil(30_000) { gallery.count() == 50 }
        settle()
        // After the reset the latest dialog can only be the one Add opens, which at 50 photos is
        // the limit dialog instead of the add sheet.
        org.robolectric.shadows.ShadowDialog.reset()
        gallery.tap(R.id.add_button)
        assertTrue(dialogTexts().containsAll(listOf("Photo limit", "A listing can have up to 50 photos.", "OK")))
    }

    @Test
    fun cameraPermissionDenied() {
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        installCamera(grant = false)
        gallery.tap(R.id.add_button)
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo_button).performClick()
        // Without the permission, the take-photo tap starts the system permission request instead
        // of the camera. The result is given as the permission screen would give it: matching
        // arrays of names and results.
        val request = shadowOf(gallery).nextStartedActivity
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        settle()
        assertEquals("Taking photos needs the camera permission.", ShadowToast.getTextOfLatestToast())
        // No capture intent follows the denial, and the gallery still has its four photos.
        assertNull(shadowOf(gallery).nextStartedActivity)
        assertEquals(4, gallery.count())
    }

    @Test
    fun saveWithoutChangesAndBackWithUnsavedChanges() {
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        // With no changes, Save neither closes the screen nor starts processing.
        gallery.tap(R.id.save_button)
        assertFalse(gallery.isFinishing)
        assertFalse("Processing photos…" in gallery.texts())

        caption(gallery, "Living room", "Living room with view")
        // With an unsaved caption, Back asks first. The negative button keeps the screen open.
        gallery.onBackPressed()
        settle()
        assertTrue(dialogTexts().containsAll(listOf("Discard changes", "Your changes are not saved. Do you want to discard them?", "Discard", "Cancel")))
        dismissDialog()
        assertFalse(gallery.isFinishing)

        gallery.onBackPressed()
        settle()
        // The positive button discards and closes, and the server still has the seeded captions in
        // the seeded order.
        dismissDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(gallery.isFinishing)
        assertEquals(listOf("Front of the house", "Living room", "Kitchen", "Backyard and pool"),
            remotePhotos("84215537").map { it.description })
    }

    @Test
    fun saveErrorShowsItsToast() {
        val gallery = openPhotos("77 Cedar Lane", "Street view")
        caption(gallery, "Den", "Den with fireplace")
        // meanwhile the listing's photos stop being editable on the server
        val listings = ClassLoader.getSystemClassLoader().loadClass("standin.Store").getDeclaredField("LISTINGS")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        // Reads the server-side listing map by reflection through the system class loader and
        // clears photosEditable on this listing, so the save is refused with the message the toast
        // shows.
        listings["84215538"]!!.let { it.javaClass.getDeclaredField("photosEditable").apply { isAccessible = true }.setBoolean(it, false) }

        gallery.tap(R.id.save_button)
        // The save answers asynchronously. After the toast, the screen stays open and the edit is
        // still marked unsaved.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The photos of this listing cannot be changed", ShadowToast.getTextOfLatestToast())
        assertFalse(gallery.isFinishing)
        assertTrue("You have unsaved changes." in gallery.texts())
    }
}
