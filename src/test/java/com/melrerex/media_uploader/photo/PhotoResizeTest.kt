/*
 * Checks the step every new photo goes through before it joins the gallery. An EXIF-rotated large
 * picture comes out upright and scaled down, and a small one keeps its size. Unreadable files are
 * counted in an error dialog, and if nothing is added the gallery is not marked changed. The
 * pictures come from PhotoTest.jpeg, red on top and blue below, so pixel colours show which way a
 * result was turned. The results are read back from the listing's files in the external cache.
 */
package com.melrerex.media_uploader.photo

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Job 11: picked or taken photos are turned upright and scaled before they join the gallery. */
class PhotoResizeTest : PhotoTest() {

    @Test
    fun resizeTurnsUprightAndScales() {
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        // a 3000x1500 picture taken with the phone on its side, and a small one
        pick(gallery, jpeg("sideways.jpg", 3000, 1500, ExifInterface.ORIENTATION_ROTATE_90), jpeg("small.jpg", 1000, 800))
        // Preparation runs in the background, and its progress text with Cancel shows right after
        // the pick.
        assertTrue(gallery.texts().containsAll(listOf("Preparing photos…", "Cancel")))

        // 4 seeded photos + 2 picks = 6.
        waitUntil(20_000) { gallery.count() == 6 }
        settle()
        assertTrue("You have unsaved changes." in gallery.texts())
        assertFalse("Preparing photos…" in gallery.texts())

        val results = app.externalCacheDir!!.listFiles { f: File -> f.name.startsWith("84215537_PIC_") }!!
            .map { file -> file.inputStream().use { BitmapFactory.decodeStream(it) } }
        assertEquals(setOf(1024 to 2048, 1000 to 800), results.map { it.width to it.height }.toSet())
        // Only the rotated picture can have width 1024, since the small one kept width 1000.
        val upright = results.first { it.width == 1024 }
        // the red upper half of the sideways picture is now on the right
        upright.getPixel(900, 1000).let { assertTrue(Color.red(it) > 200 && Color.blue(it) < 60) }
        upright.getPixel(100, 1000).let { assertTrue(Color.blue(it) > 200 && Color.red(it) < 60) }
    }

    @Test
    fun failedPhotos() {
        val gallery = openPhotos("1418 Harbor View Drive", "Living room")
        // A text file under a .jpg name cannot be decoded. The same URI passed twice gives two
        // failures.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not a picture") }.let { android.net.Uri.fromFile(it) }

        pick(gallery, broken, broken)
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true && "OK" in dialogTexts() }
        assertTrue(dialogTexts().containsAll(listOf("Photo error", "2 photos could not be prepared.", "OK")))
        assertEquals(4, gallery.count())
        // Nothing was added, so no unsaved-change notice appears.
        assertFalse("You have unsaved changes." in gallery.texts())
        dismissDialog(android.content.DialogInterface.BUTTON_POSITIVE)

        pick(gallery, jpeg("good.jpg", 400, 300), broken)
        // One good picture and one broken one: 4 + 1 = 5, and the message uses the singular.
        waitUntil { gallery.count() == 5 && "1 photo could not be prepared." in dialogTexts() }
        assertTrue(dialogTexts().containsAll(listOf("Photo error", "1 photo could not be prepared.", "OK")))
        assertTrue("You have unsaved changes." in gallery.texts())
    }
}
