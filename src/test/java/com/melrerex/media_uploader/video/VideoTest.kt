/*
 * Drives the listing video features through their screens: picking and recording clips with their
 * checks, uploading clips to storage with a single tour request, resuming an interrupted upload
 * after a process restart, and reviewing, watching and deleting the video. Media metadata, frames,
 * permissions and network state are staged through Robolectric shadows before each step. The
 * server side is read and changed through StandInStore listing records and bucket contents.
 * openDetails signs in once and keeps dashboard, and openGallery, openPlayer, pick and choose then
 * act from it. Before each test, file descriptors are routed to the current pick and RxJava's
 * undeliverable errors are collected, and the test fails afterwards if any came.
 */
package com.melrerex.media_uploader.video

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.ActionMode
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.listing
import com.melrerex.media_uploader.StandInStore.set
import com.melrerex.media_uploader.dashboard.DashboardTest
import com.melrerex.media_uploader.ui.main.video.VideoClipAdapter
import com.melrerex.media_uploader.ui.main.video.VideoPlayerActivity
import com.melrerex.media_uploader.ui.main.video.VideoRecordingActivity
import com.melrerex.media_uploader.ui.main.video.VideoSelectorActivity
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.otaliastudios.cameraview.CameraView
import io.reactivex.Completable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 12-16: video clips, the video tour upload, review, watch and delete. */
@Config(qualifiers = "h1000dp")
class VideoTest : AppTest() {
    /**
     * Set by the first openDetails call and reused by later calls.
     * unfinishedUploadResumesAtTheNextStart replaces it after restartProcess.
     */
    private lateinit var dashboard: Activity

    /**
     * May be filled from any thread through RxJava's handler, so every access locks on the list
     * itself.
     */
    private val undeliverable = mutableListOf<Throwable>()

    /** The phone's media framework: each picked clip file is known by its name, with its metadata. An error that
     *  reaches RxJava's global handler would end the app on a phone: it is collected, and none may come. */
    @Before
    fun mediaFramework() {
        // Robolectric finds media metadata by data source. A clip opened through its content URI's
        // file descriptor is mapped here to the current pick's file name, which is the key pick
        // stored its metadata under.
        DataSource.setFileDescriptorTransform { _, _ -> currentPick }
        wifi(true)
        // Takes RxJava's global handler for this test only.
        RxJavaPlugins.setErrorHandler { synchronized(undeliverable) { undeliverable += it } }
    }

    @After
    fun noUncaughtErrors() {
        // The handler is reset before the assertion, so the next test starts with RxJava's default
        // handling even when this one fails.
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(emptyList<Throwable>(), synchronized(undeliverable) { undeliverable.toList() })
    }

    /** Job 12: the video tile opens the empty clip list; Add -> Choose from gallery asks the document picker
     *  for a video; the picked clip is checked, transcoded and shown with its thumbnail and the time counter;
     *  clips are reordered by drag and drop and deleted by selection. */
    @Test
    fun chosenClipIsTranscodedIntoTheListWithThumbnailAndTimeCounter() {
        openDetails("1418 Harbor View Drive")
        val gallery = openGallery(R.id.video_add_layout)
        waitUntil { gallery.texts().containsAll(listOf("Video clips", "No clips yet", "Add clips")) }
        gallery.findViewById<View>(R.id.add_video_button).performClick()
        val request = choose(gallery)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // The picker is asked for video documents only.
        assertEquals("video/*", request.type)

        // 42 000 ms is shown as 0:42.
        pick(gallery, request, "kitchen.mp4", 42_000)

        waitUntil { clips(gallery).size == 2 } // the clip and the add tile
        assertEquals(listOf("0:42"), clipDurations(gallery))
        val thumbnail = clips(gallery)[0].findViewById<ImageView>(R.id.photo)
        waitUntil { settle(); (thumbnail.drawable as? BitmapDrawable)?.bitmap != null }
        // The counter shows the 120-minute total minus the clips: 120:00 − 0:42 = 119:18.
        assertTrue(gallery.texts().containsAll(listOf("Clips can last 120 minutes in all", "0:42", "119:18", "Upload")))
        val made = app.externalCacheDir!!.list()!!.toList()
        // The transcoded clip is named with the listing id and five digits, and its thumbnail is
        // stored as a .jpg next to it.
        assertTrue(made.any { it.matches(Regex("84215537_\\d{5}\\.mp4")) } && made.any { it.endsWith(".jpg") })

        // A second clip; tapping the first selects it, and Delete removes it and its files.
        clips(gallery)[1].performClick()
        // Index 1 is the add tile, which opens the add sheet again. The 7 s clip is added after
        // the first.
        pick(gallery, choose(gallery), "porch.mp4", 7_000)
        waitUntil { clipDurations(gallery) == listOf("0:42", "0:07") }
        // Dropping the second clip before the first (the drag-drop library's onMoveItem) reorders the list.
        WrapperAdapterUtils.findWrappedAdapter(gallery.findViewById<RecyclerView>(R.id.recycler_view).adapter, VideoClipAdapter::class.java).onMoveItem(1, 0)
        // The move is applied asynchronously, so the order is polled.
        waitUntil { clipDurations(gallery) == listOf("0:07", "0:42") }
        // After the move, index 1 is the 42 s clip. Tapping it starts selection mode, and the
        // action mode's title is the number selected.
        clips(gallery)[1].performClick()
        // actionMode is read by reflection from the clip list controller, the root of the screen's
        // Conductor back stack.
        val actionMode = gallery(gallery).field<ActionMode>("actionMode")
        assertEquals("1", actionMode.title)
        // performIdentifierAction returns true only when the menu item ran.
        assertTrue(actionMode.menu.performIdentifierAction(R.id.menu_delete, 0))
        waitUntil { clipDurations(gallery) == listOf("0:07") }
        // The counter is back to 120:00 − 0:07 = 119:53.
        assertTrue(gallery.texts().containsAll(listOf("0:07", "119:53")))
        // Only the remaining clip's .mp4 and its .jpg remain, because the deleted clip's two files
        // were removed.
        assertEquals(2, app.externalCacheDir!!.list()!!.size)
    }

    /** Job 12's checks: clips without video, under 2 s, over the limit or without a thumbnail are refused with their dialog; over the
     *  total limit Add only warns; Back with changes asks to discard and deletes the new files. */
    @Test
    fun clipChecksRefuseBadClipsWarnOverTheLimitAndBackAsksToDiscard() {
        openDetails("1418 Harbor View Drive")
        val gallery = openGallery(R.id.video_add_layout)
        // Each Triple is the file name, the duration in ms and whether the metadata reports video.
        // 1 999 ms is just under the 2 s minimum, and 7 201 000 ms is 120:01, one second over 120
        // minutes.
        val refused = mapOf(
            Triple("still.mp4", 30_000, false) to "The file has no video.",
            Triple("blink.mp4", 1_999, true) to "The clip is too short. Clips must last at least 2 seconds.",
            Triple("film.mp4", 7_201_000, true) to "The clip is too long. Clips can last at most 120 minutes.")
        for ((clip, message) in refused) {
            gallery.findViewById<View>(R.id.add_video_button).performClick()
            pick(gallery, choose(gallery), clip.first, clip.second, clip.third)
            // The checks run asynchronously, so the test waits until an error AlertDialog is
            // showing.
            waitUntil { latestAlertOrNull()?.isShowing == true }
            assertEquals(listOf("Video error", message, "OK"), dialogTexts())
            // Dismissed directly, since the refusal needs no choice.
            latestAlert().dismiss()
        }
        // a clip whose middle frame the phone cannot read, so it has no thumbnail
        gallery.findViewById<View>(R.id.add_video_button).performClick()
        // frame = false stages no frame at the middle time, so making the thumbnail fails.
        pick(gallery, choose(gallery), "dark.mp4", 30_000, frame = false)
        waitUntil { latestAlertOrNull()?.isShowing == true }
        assertEquals(listOf("Video error", "The video could not be prepared.", "OK"), dialogTexts())
        latestAlert().dismiss()
        // No clip was accepted, so the list is hidden and clips() returns nothing.
        assertTrue(clips(gallery).isEmpty())

        gallery.findViewById<View>(R.id.add_video_button).performClick()
        // 3 600 000 ms is 60:00, half the total.
        pick(gallery, choose(gallery), "garden.mp4", 3_600_000)
        waitUntil { clips(gallery).size == 2 }
        clips(gallery)[1].performClick() // the add tile
        // 60:00 + 60:01 = 120:01 is over the total, yet the clip is still added. The remaining
        // time then shows as 0:00.
        pick(gallery, choose(gallery), "pool.mp4", 3_601_000)
        waitUntil { clips(gallery).size == 3 }
        assertTrue(gallery.texts().containsAll(listOf("120:01", "0:00")))
        // The add tile, now at index 2, shows only the over-limit warning instead of the add
        // sheet.
        clips(gallery)[2].performClick()
        settle()
        assertEquals(listOf("Video too long", "All clips together can last at most 120 minutes.", "OK"), dialogTexts())
        latestAlert().dismiss()

        gallery.onBackPressed()
        settle()
        assertTrue(dialogTexts().containsAll(listOf("Discard changes", "Cancel", "Discard")))
        // Discard closes the screen and deletes both new clips and their thumbnails, so the
        // external cache is left empty.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(gallery.isFinishing)
        assertEquals(emptyList<String>(), app.externalCacheDir!!.list()!!.toList())
    }

    /** Job 12, recording: camera and microphone denied -> toast; denied before -> rationale; both close. Granted, the
     *  camera opens and Record starts; the recorded video's URI, returned to the list, becomes a clip. */
    @Test
    fun recordingNeedsCameraAndMicrophone() {
        openDetails("1418 Harbor View Drive")
        val gallery = openGallery(R.id.video_add_layout)
        gallery.findViewById<View>(R.id.add_video_button).performClick()
        settle()
        // The record button leaves the add sheet and starts the recording screen, whose intent
        // Robolectric records.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.record_video_button).performClick()
        settle()
        val request = shadowOf(gallery).nextStartedActivity
        assertEquals(VideoRecordingActivity::class.java.name, request.component!!.className)

        // Nothing is granted yet, so the recording screen requests both permissions. Both are
        // answered denied, and the screen shows a toast and closes.
        val denied = launch(VideoRecordingActivity::class.java, request)
        answerPermissions(denied, PackageManager.PERMISSION_DENIED)
        assertEquals("Recording needs the camera and microphone permissions.", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)

        // When a rationale is due for CAMERA, the denial shows an explanation dialog instead of
        // the toast, and its OK closes the screen.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val rationale = launch(VideoRecordingActivity::class.java, request)
        answerPermissions(rationale, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf("To record video, allow access to the camera and microphone.", "OK"), dialogTexts())
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(rationale.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // One back camera and three camcorder profiles are staged. Each profile is 1280x720 at 30
        // fps with 2 Mbit/s video and 44.1 kHz mono audio, which is enough for CameraView to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        for (quality in listOf(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P)) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(120, quality, 2, 2, 2_000_000, 30, 1280, 720, 3, 128_000, 44_100, 1))
        }
        val recording = launch(VideoRecordingActivity::class.java, request)
        settle()
        // Robolectric's camera opens, but gives CameraView no preview surface, so no video is ever taken:
        // Record starts the take (the button waits) and nothing comes back.
        waitUntil { settle(); recording.findViewById<CameraView>(R.id.camera_view).isOpened }
        recording.findViewById<View>(R.id.record_button).performClick()
        settle()
        // The record button stays disabled while the take is running.
        assertFalse(recording.findViewById<View>(R.id.record_button).isEnabled)
        // What the recording returns (RESULT_OK with the video's URI) becomes a clip of the list.
        pick(gallery, request, "recorded.mp4", 5_000)
        waitUntil { clipDurations(gallery) == listOf("0:05") }
    }

    /** Job 13: Upload sends three clips and their thumbnails to the storage stand-in, shows the progress on the
     *  details and, when the last transfer has ended, asks the API once to make the tour; the listing then shows Processing. */
    @Test
    fun uploadSendsClipsToStorageAndRequestsTheTourOnce() {
        // Two more 9 s clips make three clips: 42, 9 and 9 seconds.
        val gallery = galleryWithClip()
        for ((i, name) in listOf("porch.mp4", "garden.mp4").withIndex()) {
            clips(gallery).last().performClick() // the add tile
            pick(gallery, choose(gallery), name, 9_000)
            // The first clip and the add tile make 2 items, and each pick adds one: i + 3.
            waitUntil { clips(gallery).size == i + 3 }
        }
        gallery.findViewById<View>(R.id.upload_button).performClick()
        // Upload closes the clip list, and the transfer carries on in the background.
        waitUntil { gallery.isFinishing }

        waitUntil { "Processing video…" in dashboard.texts() }
        // The SDK drops each transfer's record when it completes: once none is left and their callbacks have run,
        // no other tour request can follow.
        waitUntil { transfersLeft() == 0 }
        settle()
        // An empty Completable observed on Schedulers.single() completes only after tasks queued
        // earlier on that single thread have run. Any callback delivered there is therefore done
        // before the count is read.
        Completable.complete().observeOn(Schedulers.single()).blockingAwait()
        // Exactly one tour request, even though three transfers ended.
        assertEquals(1, listing("84215537").get("tourRequests"))
        assertTrue("Processing video…" in dashboard.texts())
        val clips = listing("84215537").get("clips") as List<*>
        // Durations are stored in whole seconds, in clip order.
        assertEquals(listOf(42, 9, 9), clips.map { it!!.get("duration") })
        val file = clips[0]!!.get("file") as String
        assertTrue(file, file.matches(Regex("https://.*/videos/listings/84215537/\\d+\\.mp4")))
        // The object key is the part of the URL after the host. It holds all 300 000 bytes that
        // pick wrote.
        assertEquals(300_000, stored(file.substringAfter(".example/"))!!.size)
        // Uploaded clips are stored with public read access.
        assertEquals(true, bucket()[file.substringAfter(".example/")]!!.get("publicRead"))
        assertEquals("processing", listing("84215537").get("videoStatus"))
    }

    /** Job 13's checks: off Wi-Fi the upload asks first; a start failure (the clip's file is gone) shows its toast;
     *  when the server refuses the tour after the upload, the listing is back to no video. */
    @Test
    fun uploadAsksOffWifiAndToastsAStartFailure() {
        val gallery = galleryWithClip()
        // Offline, Upload asks for confirmation before starting.
        wifi(false)
        gallery.findViewById<View>(R.id.upload_button).performClick()
        settle()
        assertTrue(dialogTexts().containsAll(listOf("No Wi-Fi", "Cancel", "Upload")))
        val clip = app.externalCacheDir!!.listFiles()!!.single { it.name.endsWith(".mp4") }
        // The bytes are kept and the file is deleted, so the confirmed upload cannot start. They
        // are written back for the second attempt.
        val bytes = clip.readBytes().also { clip.delete() }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not start the upload." }
        assertFalse(gallery.isFinishing)

        // The file is back, but the server refuses the tour (the listing's video is locked).
        clip.writeBytes(bytes)
        // With videoEditable false, the server accepts the clip upload but refuses the tour.
        listing("84215537").set("videoEditable", false)
        wifi(true)
        gallery.findViewById<View>(R.id.upload_button).performClick()
        // uploading latches to true the first time the uploading tile is seen, because it may show
        // only briefly between two polls. The wait ends only when the add tile shows after it.
        var uploading = false // the details show Uploading, then the add tile again
        waitUntil {
            uploading = uploading || dashboard.findViewById<View>(R.id.video_uploading_layout).isShown
            uploading && dashboard.findViewById<View>(R.id.video_add_layout).isShown }
        // The clip reached the bucket even though the tour was refused.
        assertTrue(gallery.isFinishing && bucket().keys.any { "$it".matches(Regex("videos/listings/84215537/\\d+\\.mp4")) })
        assertEquals("not created", listing("84215537").get("videoStatus"))

        // Unlocked, the clip is swapped for another and the upload is tried again: the tour has the new clip only.
        listing("84215537").set("videoEditable", true)
        // The clip list still has the 42 s clip from the failed attempt.
        val again = openGallery(R.id.video_add_layout)
        waitUntil { clipDurations(again) == listOf("0:42") }
        clips(again)[0].performClick()
        assertTrue(gallery(again).field<ActionMode>("actionMode").menu.performIdentifierAction(R.id.menu_delete, 0))
        waitUntil { "No clips yet" in again.texts() }
        again.findViewById<View>(R.id.add_video_button).performClick()
        pick(again, choose(again), "porch.mp4", 9_000)
        waitUntil { clipDurations(again) == listOf("0:09") }
        again.findViewById<View>(R.id.upload_button).performClick()
        waitUntil { listing("84215537").get("videoStatus") == "processing" }
        // The tour was made from the new 9 s clip alone.
        assertEquals(listOf(9), (listing("84215537").get("clips") as List<*>).map { it!!.get("duration") })
    }

    /** Job 13: an upload started offline waits (the storage SDK keeps its transfers for the network); when the app
     *  starts again online, it resumes them and requests the tour. */
    @Test
    fun unfinishedUploadResumesAtTheNextStart() {
        val gallery = galleryWithClip()
        wifi(false)
        gallery.findViewById<View>(R.id.upload_button).performClick()
        settle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Offline, the transfer waits: the list has closed and the details show the uploading
        // tile.
        waitUntil { gallery.isFinishing && dashboard.findViewById<View>(R.id.video_uploading_layout).isShown }
        settle()
        // Nothing was written under this listing's video path before the restart.
        assertTrue(bucket().keys.none { "$it".startsWith("videos/listings/84215537/") })

        wifi(true)
        restartProcess()
        // The old dashboard belongs to the previous start, so a new one is opened.
        dashboard = DashboardTest.openDashboardFrom(this)
        openDetails("1418 Harbor View Drive")
        waitUntil { "Processing video…" in dashboard.texts() }
        assertEquals("processing", listing("84215537").get("videoStatus"))
        assertTrue(bucket().keys.any { "$it".matches(Regex("videos/listings/84215537/\\d+\\.mp4")) })
    }

    /** Job 14: a pending video opens on the player screen (the stand-in's HLS playlist, 10 s) with Approve, Edit
     *  and Delete; Approve reaches the API and the listing shows the finished video. */
    @Test
    fun pendingVideoIsApprovedOnThePlayerScreen() {
        openDetails("9 Willow Court")
        val player = openPlayer()
        // The pending video's playlist lasts 10 s.
        assertEquals("00:10", streamLength(player))
        assertTrue(player.texts().containsAll(listOf("9 Willow Court", "Approve", "Edit", "Delete")))
        player.findViewById<View>(R.id.approve_button).performClick()
        // Approve reaches the server, which then marks the listing approved, and the player
        // closes.
        waitUntil { player.isFinishing }
        assertEquals("approved", listing("84215539").get("videoStatus"))
        waitUntil { dashboard.findViewById<View>(R.id.video_completed_layout).isShown }
    }

    /** Jobs 14 and 16, their checks: review and delete errors show the server's message; Edit goes back to the clips. */
    @Test
    fun reviewAndDeleteErrorsShowToastsAndEditOpensTheClips() {
        openDetails("9 Willow Court")
        // With the status draft, the server has no pending video, so each review or delete request
        // is refused.
        listing("84215539").set("videoStatus", "draft") // already handled elsewhere
        dashboard.findViewById<View>(R.id.video_delete_button).performClick()
        settle()
        assertTrue(dialogTexts().contains("Do you want to delete the video of this listing?"))
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's refusal text is what the toast shows.
        waitUntil { ShadowToast.getTextOfLatestToast() == "There is no video waiting for approval" }

        val player = openPlayer()
        for (button in listOf(R.id.approve_button, R.id.delete_button)) {
            // Clearing the last toast means the same text has to appear again for this button.
            ShadowToast.reset()
            player.findViewById<View>(button).performClick()
            // Delete asks for confirmation first, and Approve does not.
            if (button == R.id.delete_button) {
                settle()
                assertTrue(dialogTexts().contains("Do you want to delete this video?"))
                latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            waitUntil { ShadowToast.getTextOfLatestToast() == "There is no video waiting for approval" }
        }
        assertFalse(player.isFinishing)
        // Edit starts the clip list and closes the player.
        player.findViewById<View>(R.id.edit_button).performClick()
        assertEquals(VideoSelectorActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        assertTrue(player.isFinishing)
    }

    /** Jobs 15 and 16: a finished video opens in the YouTube app; Delete (confirmed) removes it from the listing. */
    @Test
    fun finishedVideoOpensOnYouTubeAndIsDeletedFromTheDetails() {
        val video = listing("84215538").get("video")!!
        // A YouTube link on the finished video makes its tile open the link.
        video.set("url", "https://www.youtube.com/watch?v=Xa1bC2dE3fG")
        openDetails("77 Cedar Lane")
        assertTrue(dashboard.texts().any { it.startsWith("Created ") })
        dashboard.findViewById<View>(R.id.video_completed_layout).performClick()
        val watch = shadowOf(dashboard).nextStartedActivity
        assertEquals("https://www.youtube.com/watch?v=Xa1bC2dE3fG", watch.dataString)
        // The watch intent targets the YouTube app's package directly, with the link as its data.
        assertEquals("com.google.android.youtube", watch.`package`)

        dashboard.findViewById<View>(R.id.video_delete_button).performClick()
        settle()
        assertTrue(dialogTexts().containsAll(listOf("Delete video", "Cancel", "Delete")))
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmed delete, the details show the add tile again and no creation date.
        waitUntil { dashboard.findViewById<View>(R.id.video_add_layout).isShown }
        assertTrue(dashboard.texts().none { it.startsWith("Created ") })
        assertEquals("not created", listing("84215538").get("videoStatus"))
    }

    /** Job 15: the seeded finished video, with no YouTube link, plays its stream (two clips, 14 s) on the player screen. */
    @Test
    fun finishedVideoWithoutYouTubeLinkPlaysItsStream() {
        openDetails("77 Cedar Lane")
        val player = openPlayer(R.id.video_completed_layout)
        // The finished stream's playlist lasts 14 s, and a finished video offers no Approve.
        assertEquals("00:14", streamLength(player))
        assertFalse(player.findViewById<View>(R.id.approve_button).isShown)
    }

    // ---------------------------------------------------------------- steps

    private fun openDetails(address: String) {
        // Signs in and opens the dashboard only on the first call in a test. Later calls reuse the
        // dashboard, so the same test can open another listing.
        if (!::dashboard.isInitialized) {
            signIn()
            dashboard = DashboardTest.openDashboardFrom(this)
        }
        waitUntil { address in dashboard.texts() }
        DashboardTest.rows(dashboard).first { address in visibleTexts(it) }.performClick()
        // The details are loaded once their video section is shown.
        waitUntil { dashboard.findViewById<View>(R.id.video_layout)?.isShown == true }
    }

    private fun openGallery(id: Int): VideoSelectorActivity {
        dashboard.findViewById<View>(id).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(VideoSelectorActivity::class.java.name, intent.component!!.className)
        // settle lets the clip list's first layout and loading run.
        return launch(VideoSelectorActivity::class.java, intent).also { settle() }
    }

    /** The app's process ends and it starts again: files and databases stay; what lived only in memory (WorkManager,
     *  the storage SDK's transfer states and listeners) goes; MyApplication.onCreate runs again. */
    private fun restartProcess() {
        // WorkManager and the SDK's static updater and listeners are dropped, so nothing of the
        // previous start remains in memory. app.onCreate then runs start-up again on the same
        // Application object.
        resetWorkManager()
        val updater = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater")
        // The field is static, so it is set to null with a null receiver.
        updater.getDeclaredField("transferStatusUpdater").apply { isAccessible = true }.set(null, null)
        (updater.getDeclaredField("LISTENERS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        app.onCreate()
    }

    private fun answerPermissions(activity: Activity, result: Int) {
        settle()
        // Answers the permission request that the screen started, in the extras format of the
        // system permission screen: names and results in matching order, both given the same
        // result.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
        settle()
    }

    /** Taps the (pending) video of the open details: the player screen on its streaming URL. */
    private fun openPlayer(tile: Int = R.id.video_pending_approval_layout): Activity {
        dashboard.findViewById<View>(tile).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        return launch(VideoPlayerActivity::class.java, intent).also { settle() }
    }

    /** A tap on the video shows the player's controls; the length they show once the playlist has loaded. */
    private fun streamLength(player: Activity): String {
        // The controls, including the duration view, appear only after a tap on the player.
        player.findViewById<View>(R.id.player_view).performClick()
        val length = player.findViewById<android.widget.TextView>(R.id.exo_duration)
        // The duration reads 00:00 until the playlist's length is known.
        waitUntil { length.text.toString() != "00:00" }
        return length.text.toString()
    }

    /** The storage SDK's transfers that have not completed (it deletes a completed one's record). */
    private fun transfersLeft() = TransferUtility.builder().context(app).s3Client(AmazonS3Client(BasicAWSCredentials("-", "-"))).build()
        .getTransfersWithType(TransferType.UPLOAD).size

    /** The clip list of the listing without video, with one 42 s clip chosen from documents. */
    private fun galleryWithClip(): Activity {
        openDetails("1418 Harbor View Drive")
        val gallery = openGallery(R.id.video_add_layout)
        gallery.findViewById<View>(R.id.add_video_button).performClick()
        pick(gallery, choose(gallery), "kitchen.mp4", 42_000)
        waitUntil { clips(gallery).size == 2 }
        return gallery
    }

    /** The bytes of an object of the stand-in's content bucket, or null. */
    private fun stored(key: String) = StandInStore.stored("content.bucket.example", key)

    private fun bucket() = StandInStore.bucket("content.bucket.example")

    /** Add sheet -> Choose from gallery: the request the document picker gets. */
    private fun choose(gallery: Activity): Intent {
        // settle before and after the tap lets the add sheet show and the picker request be
        // recorded.
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.choose_video_button).performClick()
        settle()
        return shadowOf(gallery).nextStartedActivity
    }

    /** The document picker (or the recording screen) returns [name], a video of [durationMs] ms (1280x720) as the media framework reads it. */
    private fun pick(gallery: Activity, request: Intent, name: String, durationMs: Int, hasVideo: Boolean = true, frame: Boolean = true) {
        // Writes 300 000 bytes whose values count up and wrap at the byte range, so every pick has
        // the same size.
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // Metadata is keyed by the file name, the same key the transform installed in
        // mediaFramework returns.
        val source = DataSource.toDataSource(name)
        // Without HAS_VIDEO the clip is refused as having no video.
        if (hasVideo) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720", MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        // The frame sits at half the duration in microseconds, after whole seconds are kept. 42
        // 000 ms gives 42 × 1 000 000 / 2 = 21 000 000 µs, and 1 999 ms gives 500 000 µs.
        if (frame) ShadowMediaMetadataRetriever.addFrame(source, durationMs / 1000 * 1_000_000L / 2, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        // Set before the result is delivered, so the transform maps this file's descriptor to this
        // name.
        currentPick = name
        // The file is handed over as a content URI of the app's FileProvider authority, as the
        // picker or the recorder would give it.
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "com.melrerex.media_uploader.provider", file)))
    }

    private fun clips(gallery: Activity): List<View> {
        val list = gallery.findViewById<RecyclerView>(R.id.recycler_view)
        // A hidden list means the empty state is showing, so there are no clips to return.
        return if (!list.isShown) emptyList() else (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun clipDurations(gallery: Activity) = clips(gallery).mapNotNull {
        // mapNotNull drops the add tile, which has no duration text.
        it.findViewById<android.widget.TextView>(R.id.duration_text)?.text?.toString()
    }

    /** The clip list screen's controller. */
    private fun gallery(activity: Activity): Any {
        // The router field is read by reflection, and the first controller on its back stack is
        // the clip list.
        val router = activity.field<com.bluelinelabs.conductor.Router>("router")
        return router.backstack.first().controller()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T {
        var type: Class<*>? = javaClass
        while (type != null) {
            // Searches the class and then each superclass for a declared field, so private fields
            // of a base class are found too. error(name) throws when no class has the field.
            type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(this) as T }
            type = type.superclass
        }
        error(name)
    }

    /** The phone is on Wi-Fi, or offline. */
    private fun wifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The last argument marks the network connected or not. The same info fills both the Wi-Fi
        // slot and the active network.
        val info = ShadowNetworkInfo.newInstance(if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, on)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        shadowOf(cm).setActiveNetworkInfo(info)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    private fun latestAlert() = latestAlertOrNull()!!
    /**
     * Only AlertDialogs among the shown dialogs count, and the last one is the newest. latestAlert
     * throws when none has been shown.
     */
    private fun latestAlertOrNull() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()
    private fun dialogTexts() = visibleTexts(latestAlert().window!!.decorView)

    private companion object {
        // Shared with the transform installed in mediaFramework, which is called outside this
        // instance. It holds the name of the last staged pick.
        var currentPick = ""
    }
}
