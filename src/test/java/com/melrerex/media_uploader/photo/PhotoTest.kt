/*
 * Shared base for the photo screen tests. It signs in, walks from the launcher through the
 * dashboard to a listing's details, and opens the photo gallery. It also provides the steps the
 * tests repeat: view-tree searches for texts, rows and widgets, dialog handling that always
 * targets the latest dialog, the document picker's answer, and test pictures. openPhotos must run
 * before reopenPhotos, because it sets dashboard, where the details' Photos button is found.
 * remotePhotos reads back what the API holds. Native graphics mode is set so that JPEGs are really
 * encoded and decoded, which the resize and pixel checks need.
 */
package com.melrerex.media_uploader.photo

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.ui.main.SplashActivity
import com.melrerex.media_uploader.ui.main.photo.PhotoSelectorActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Shared steps of the photo screens' tests: the user's way in, the picker, dialogs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PhotoTest : AppTest() {
    /**
     * Set by openPhotos. Calling reopenPhotos before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dashboard: Activity

    /** Launcher -> dashboard -> the listing's row -> details -> Photos; returns the gallery screen. */
    fun openPhotos(address: String, caption: String): PhotoSelectorActivity {
        signIn()
        val splash = launch(SplashActivity::class.java)
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        dashboard = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // Listing rows load asynchronously, so the test waits until the wanted text is on screen.
        waitUntil { address in dashboard.texts() }
        dashboard.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { address in visibleTexts(it) }.performClick()
        }
        // The details pane is ready once its photos edit button is shown.
        waitUntil { dashboard.findViewById<View>(R.id.photos_edit_button)?.isShown == true }
        return reopenPhotos(caption)
    }

    /** Taps the details screen's Photos edit button again. */
    fun reopenPhotos(caption: String): PhotoSelectorActivity {
        dashboard.findViewById<View>(R.id.photos_edit_button).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(PhotoSelectorActivity::class.java.name, intent.component!!.className)
        // The gallery's photos arrive asynchronously. Waiting for one known caption proves the
        // list has loaded.
        return launch(PhotoSelectorActivity::class.java, intent).also { gallery -> waitUntil { caption in gallery.texts() } }
    }

    /** Lets animations and layout run. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

    fun Activity.list(): RecyclerView = findViewById(R.id.recycler_view)
    /**
     * itemCount counts every photo in the adapter, not only the rows laid out on screen.
     */
    fun Activity.count() = list().adapter!!.itemCount
    fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); settle() }
    /**
     * first() throws when no attached row shows the text.
     */
    fun Activity.row(text: String): View =
        list().let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { text in visibleTexts(it) } }

    /**
     * Depth-first list of the view and all its descendants, each parent before its children.
     */
    fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * Reads the latest dialog even if it has been dismissed, since getLatestDialog keeps it.
     */
    fun dialogTexts() = visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView)
    /**
     * Defaults to the negative button, which the tests use to close hints and to cancel a discard.
     */
    fun dismissDialog(button: Int = DialogInterface.BUTTON_NEGATIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        settle()
    }

    /** Add -> "Choose from gallery"; the system picker answers with [uris]. */
    fun pick(gallery: Activity, vararg uris: Uri) {
        gallery.tap(R.id.add_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.choose_photo_button).performClick()
        val request = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // The first URI creates the ClipData and the others are added as items, the way a multiple
        // selection returns. uris must not be empty, since uris[0] is read.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** A JPEG file: red upper half, blue lower half, with the given EXIF orientation. */
    fun jpeg(name: String, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        val file = File(app.cacheDir, name)
        // The picture is written as a JPEG at quality 90 before any EXIF tag is added.
        file.outputStream().use { out -> picture(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out) }
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            // The orientation tag is added to the written file afterwards, and only when it is not
            // NORMAL.
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        }
        return Uri.fromFile(file)
    }

    fun picture(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        // Fills blue, then paints red over the top half: for 64x48, rows 0 to 23 are red.
        Canvas(it).apply { drawColor(Color.BLUE) }.drawRect(0f, 0f, width.toFloat(), height / 2f, Paint().apply { color = Color.RED })
    }

    /** The listing's photos as the API now reports them, through the app's repository. */
    fun remotePhotos(mls: String): List<ListingPhoto> {
        var result: Result<List<ListingPhoto>>? = null
        // The observable is blocked on its own thread, so the main looper that waitUntil drives
        // keeps running. runCatching carries any error back, and getOrThrow rethrows it.
        Thread { result = runCatching { repository.observeListingDetails(mls, "A").subscribeOn(Schedulers.io())
            // the first answer may come from the local database before the API's answer is stored
            .map { it.photos }.filter { photos -> photos.none { it.source == ListingPhotoSource.LOCAL } }.blockingFirst() } }.start()
        waitUntil { result != null }
        // Sorting by order lets tests compare photos by position.
        return result!!.getOrThrow().sortedBy { it.order }
    }
}
