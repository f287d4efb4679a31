/*
 * Robolectric tests of the audio tour screen opened from a listing's details. They cover
 * recording, playback with a waveform scrub, saving, deleting from both screens, permission
 * refusal, discarding on back, server and CDN errors, and lifecycle changes. Each test signs in
 * once in openDetails, which keeps the dashboard activity, then builds AudioTourActivity from the
 * intent the dashboard started. record writes MIC into the recorder's output file, so the saved
 * bytes can be compared with what storage holds. Server state is read and changed through
 * StandInStore, and every MediaPlayer created is tracked by the @Before hook.
 */
package com.melrerex.media_uploader.audio

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Router
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.StandInStore
import com.melrerex.media_uploader.StandInStore.get
import com.melrerex.media_uploader.StandInStore.listing
import com.melrerex.media_uploader.StandInStore.set
import com.melrerex.media_uploader.ui.main.SplashActivity
import com.melrerex.media_uploader.ui.main.audio.AudioTourActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Job 17: a listing's audio tour (record, play, save, play an existing tour, delete). */
@Config(qualifiers = "h1000dp")
class AudioTourTest : AppTest() {
    /**
     * Set on the first openDetails of a test and reused, so later calls only wait for the list and
     * tap a row.
     */
    private lateinit var dashboard: Activity
    private var player: MediaPlayer? = null
    /**
     * players collects every MediaPlayer created in the test, so the lifecycle test can show that
     * only one was ever made.
     */
    private val players = mutableListOf<MediaPlayer>()

    /** The phone's media player: it decodes any file as a 3 s clip; the test keeps the players made, the last in [player]. */
    @Before
    fun mediaPlayer() {
        // The second argument is the preparation delay, 0 here, so prepare finishes at once.
        // Scrubbing to half the waveform then maps to 0.5 × 3000 = 1500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created; players += created }
    }

    @Test
    fun recordSavePlayAndDeleteAudioTours() {
        openDetails("77 Cedar Lane")
        // For a listing without a tour, the details show the add tile and no delete button.
        assertFalse(dashboard.findViewById<View>(R.id.audio_delete_button).isShown)
        val tour = openTour(R.id.audio_add_layout)
        // Granted before recording, so record's first tap starts recording instead of a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        record(tour)

        // playback of the new recording: waveform, play/pause, scrub
        assertTrue(tour.texts().containsAll(listOf("Record again", "Save")))
        assertTrue(tour.findViewById<View>(R.id.wave_form_view).isShown)
        // The first tap starts the newest player and swaps the icon to pause; the second pauses it
        // and swaps back.
        tour.tap(R.id.play)
        assertTrue(player!!.isPlaying)
        assertEquals(R.drawable.ic_pause_circle_filled_white, tour.playIcon())
        tour.tap(R.id.play)
        assertFalse(player!!.isPlaying)
        assertEquals(R.drawable.ic_play_circle_filled_white, tour.playIcon())
        // Half the view's width seeks to 1500 ms and sets the progress bar's scaleX to 0.5.
        scrub(tour.findViewById(R.id.wave_form_view), 0.5f)
        assertEquals(1500, player!!.currentPosition)
        assertEquals(0.5f, tour.findViewById<View>(R.id.wave_form_progress_bar).scaleX)

        tour.tap(R.id.save_button)
        // Waits up to 20 s, twice the default, since saving includes the upload before the screen
        // finishes.
        waitUntil(20_000) { tour.isFinishing }
        // Saving sets the listing's audio URL and a duration of "3.0" from the 3000 ms clip. The
        // stored object must equal MIC byte for byte.
        val audio = listing("84215538").get("audio")!!
        assertEquals("https://media-cdn.example/mediauploads/84215538.m4a", audio.get("url"))
        assertEquals("3.0", audio.get("duration"))
        assertArrayEquals(MIC, stored("mediauploads/84215538.m4a"))
        waitUntil { dashboard.findViewById<View>(R.id.audio_completed_layout).isShown }

        // delete from the details screen
        dashboard.findViewById<View>(R.id.audio_delete_button).performClick()
        confirm("Delete audio tour", "Do you want to delete the audio tour of this listing?")
        // Deleting from the details screen must clear both the listing's audio field and the
        // stored object, and bring back the add tile.
        waitUntil { dashboard.findViewById<View>(R.id.audio_add_layout).isShown }
        assertNull(listing("84215538").get("audio"))
        assertNull(stored("mediauploads/84215538.m4a"))

        // the seeded tour of another listing: downloaded from the CDN, it plays by itself; then deleted
        dashboard.onBackPressed()
        // Back on the details returns to the dashboard, so this openDetails finds the list and
        // taps another row.
        openDetails("1418 Harbor View Drive")
        val existing = openTour(R.id.audio_completed_layout)
        waitUntil { player?.isPlaying == true }
        // The download is cached as the listing id plus .m4a in the external cache. Its first
        // bytes are RIFF, the header of the seeded WAV object the server holds.
        val file = File(app.externalCacheDir, "84215537.m4a")
        assertEquals("RIFF", String(file.readBytes().copyOf(4)))
        assertTrue(existing.texts().containsAll(listOf("Delete")))
        assertFalse("Save" in existing.texts())
        existing.tap(R.id.delete_button)
        confirm("Delete audio tour", "Do you want to delete this audio tour?")
        // Deleting switches the open screen to the record state instead of closing it; back then
        // finishes it, and the details show the add tile again.
        waitUntil { "Record" in existing.texts() }
        assertNull(listing("84215537").get("audio"))
        assertFalse(file.exists())
        existing.onBackPressed()
        assertTrue(existing.isFinishing)
        waitUntil { dashboard.findViewById<View>(R.id.audio_add_layout).isShown }
    }

    @Test
    fun microphonePermissionDeniedOrNeedingRationale() {
        openDetails("77 Cedar Lane")
        val tour = openTour(R.id.audio_add_layout)

        // Without the permission, the tap starts the system's permission request, which
        // answerPermission then answers.
        tour.tap(R.id.record_button)
        answerPermission(tour, PackageManager.PERMISSION_DENIED)
        assertEquals("Recording needs the microphone permission.", ShadowToast.getTextOfLatestToast())
        assertEquals("Record", tour.findViewById<android.widget.TextView>(R.id.record_button).text.toString())

        // With the rationale flag set, a second denial shows an explanation dialog instead of the
        // toast.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        tour.tap(R.id.record_button)
        answerPermission(tour, PackageManager.PERMISSION_DENIED)
        assertTrue(dialogTexts().containsAll(listOf("To record an audio tour, allow access to the microphone.", "OK")))
        assertEquals("Record", tour.findViewById<android.widget.TextView>(R.id.record_button).text.toString())
        // Neither denial leaves a recording file behind.
        assertFalse(File(app.externalCacheDir, "84215538.m4a").exists())
    }

    @Test
    fun backOnUnsavedRecordingAsksToDiscard() {
        openDetails("77 Cedar Lane")
        val tour = openTour(R.id.audio_add_layout)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        record(tour)
        val file = File(app.externalCacheDir, "84215538.m4a")

        tour.onBackPressed()
        settle()
        assertTrue(dialogTexts().containsAll(listOf("Discard recording",
            "The recording is not saved. Do you want to discard it?", "Cancel", "Discard")))
        // The negative button keeps the screen and the file; the positive button below finishes
        // the screen and removes the file, and nothing is uploaded.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertFalse(tour.isFinishing)
        assertTrue(file.exists())

        tour.onBackPressed()
        settle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(tour.isFinishing)
        assertFalse(file.exists())
        assertNull(listing("84215538").get("audio"))
    }

    @Test
    fun uploadDownloadAndDeleteErrorsShowTheirToasts() {
        // upload: the server no longer lets this listing's audio tour change
        openDetails("77 Cedar Lane")
        val tour = openTour(R.id.audio_add_layout)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        record(tour)
        // Set after recording and before Save, so only the upload is refused; the screen stays
        // open and still offers Save.
        listing("84215538").set("audioEditable", false)
        tour.tap(R.id.save_button)
        waitUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not upload the audio tour.", ShadowToast.getTextOfLatestToast())
        assertFalse(tour.isFinishing)
        assertTrue("Save" in tour.texts())

        // delete, in the player and on the details screen: the tour is already gone from the server
        dashboard.onBackPressed()
        openDetails("1418 Harbor View Drive")
        val existing = openTour(R.id.audio_completed_layout)
        waitUntil { player?.isPlaying == true }
        // Cleared after the player loaded, so the screen still shows the tour while the server has
        // none.
        listing("84215537").set("audio", null)
        // Reset so the wait below reacts only to the toast this step causes.
        ShadowToast.reset()
        existing.tap(R.id.delete_button)
        confirm("Delete audio tour", "Do you want to delete this audio tour?")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not delete the audio tour.", ShadowToast.getTextOfLatestToast())
        assertTrue(existing.texts().contains("Delete"))

        ShadowToast.reset()
        // The same missing tour gives the details screen its own message, different from the
        // player's.
        dashboard.findViewById<View>(R.id.audio_delete_button).performClick()
        confirm("Delete audio tour", "Do you want to delete the audio tour of this listing?")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This listing has no audio tour", ShadowToast.getTextOfLatestToast())

        // download: the tour's file is gone from the CDN
        StandInStore.delete("content.bucket.example", "mediauploads/84215537_seed.wav")
        // The seeded object is gone from the content bucket, so reopening the tour must fail its
        // download.
        ShadowToast.reset()
        openTour(R.id.audio_completed_layout)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not download the audio tour.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheAppKeepsOnePlayerAndAnUnreadableRecordingDoesNotCrash() {
        // the seeded tour: Home and back, and the phone turned, while it still downloads; Home and back while it plays
        openDetails("1418 Harbor View Drive")
        dashboard.findViewById<View>(R.id.audio_completed_layout).performClick()
        // Built by hand instead of through openTour, so the test keeps the ActivityController and
        // can drive pause, stop, start, resume and recreate.
        val existing = Robolectric.buildActivity(AudioTourActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        existing.pause().stop().start().resume()
        existing.recreate()
        waitUntil { player?.isPlaying == true }
        existing.pause().stop().start().resume()
        settle()
        // Across two background-and-return cycles and a recreate, only one player was created, and
        // it still plays.
        assertEquals(1, players.size)
        assertTrue(player!!.isPlaying)
        existing.get().finish()
        dashboard.onBackPressed()

        // a new recording that the phone's player cannot read: Play does not end the app
        val errors = mutableListOf<Throwable>()
        // Errors routed to RxJavaPlugins are collected instead of crashing the test, so the
        // assertion can list them. The finally block restores the default handler for later tests.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            // With null media info the shadow player has nothing it can play for the new file, so
            // Play meets an unreadable recording.
            ShadowMediaPlayer.setMediaInfoProvider { null }
            openDetails("77 Cedar Lane")
            val tour = openTour(R.id.audio_add_layout)
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            record(tour)
            tour.tap(R.id.play)
            Thread.sleep(300) // the progress ticks run on their own clock
            settle()
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    // ---------------------------------------------------------------- steps

    /** Launcher -> dashboard -> the listing's row -> its details. */
    private fun openDetails(address: String) {
        // isInitialized limits each test to one sign-in and one dashboard. The dashboard's class
        // is read from the intent SplashActivity started, not named here.
        if (!::dashboard.isInitialized) {
            signIn()
            val next = shadowOf(launch(SplashActivity::class.java)).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            dashboard = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        // Waits until the list shows the address, then taps the first row whose visible texts
        // contain it.
        waitUntil { address in dashboard.texts() }
        dashboard.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { address in visibleTexts(it) }.performClick()
        }
        // Safe call because audio_layout is absent until the details screen is in place.
        waitUntil { dashboard.findViewById<View>(R.id.audio_layout)?.isShown == true }
    }

    /** Taps the details screen's audio tile [id]; the audio tour screen opens. */
    private fun openTour(id: Int): AudioTourActivity {
        // Under Robolectric the click only records the start request, so the intent is read from
        // the dashboard's shadow and its class checked before the screen is built.
        dashboard.findViewById<View>(id).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(AudioTourActivity::class.java.name, intent.component!!.className)
        // settle() lets the new screen finish its first main-looper work before the caller taps
        // anything.
        return launch(AudioTourActivity::class.java, intent).also { settle() }
    }

    /** Record, about a second of sound (the test is the microphone: it writes the file), Stop. */
    private fun record(tour: AudioTourActivity) {
        tour.tap(R.id.record_button)
        // The first wait needs the Stop label and a timer from 00:00 to 00:09; the second waits
        // for 00:01, so about a second of recording passes.
        waitUntil { "Stop" in tour.texts() && tour.texts().any { it.matches(Regex("00:0\\d")) } }
        waitUntil { "00:01" in tour.texts() }
        // router is a private field of AudioTourActivity. The top of its back stack is the
        // recording controller, whose private recorder field holds the MediaRecorder.
        val router = AudioTourActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(tour) as Router
        val controller = router.backstack.last().controller()
        val recorder = controller.javaClass.getDeclaredField("recorder").apply { isAccessible = true }.get(controller) as MediaRecorder
        // The shadow MediaRecorder writes nothing, so the test writes MIC to the path the app gave
        // it before the second tap stops recording.
        File(shadowOf(recorder).outputPath).writeBytes(MIC)
        tour.tap(R.id.record_button)
        // Recording has stopped once Save appears.
        waitUntil { tour.findViewById<View>(R.id.save_button)?.isShown == true }
        settle()
    }

    private fun scrub(wave: View, fraction: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one timestamp at x = width × fraction and the vertical middle,
            // with no meta state. For example, an 800 px wide view at 0.5 gets x = 400.
            wave.dispatchTouchEvent(MotionEvent.obtain(time, time, action, wave.width * fraction, wave.height / 2f, 0))
        }
        settle()
    }

    /** The permission dialog answers [result] for the microphone. */
    private fun answerPermission(tour: Activity, result: Int) {
        // The permission request is recorded as a started activity of the tour screen.
        // receiveResult returns it with the platform's request-permissions extras, giving one
        // result for RECORD_AUDIO.
        val request = shadowOf(tour).nextStartedActivity
        shadowOf(tour).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        settle()
    }

    private fun confirm(vararg texts: String) {
        // settle() first, so the dialog is shown before its texts are read; the positive button
        // then confirms.
        settle()
        assertTrue(dialogTexts().containsAll(texts.toList()))
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Advances the paused main looper's clock by 800 ms and runs every task due in that window,
     * delayed ones included.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); settle() }
    private fun Activity.playIcon() = shadowOf(findViewById<ImageView>(R.id.play).drawable).createdFromResId
    /**
     * getShownDialogs keeps every dialog shown so far, so last() picks the newest AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
    private fun dialogTexts() = visibleTexts(latestAlert().window!!.decorView)

    // ---------------------------------------------------------------- the stand-in's store

    /** The bytes of a stored object of the content bucket, or null. */
    private fun stored(key: String) = StandInStore.stored("content.bucket.example", key)

    /**
     * MIC holds 8000 bytes of 100·sin(i/40). The values stay within −100 to 100, so each fits a
     * signed byte, and one full cycle spans 2π·40, about 251 samples.
     */
    private companion object {
        /** What the microphone "hears": a second of a rising and falling wave. */
        val MIC = ByteArray(8000) { (100 * kotlin.math.sin(it / 40.0)).toInt().toByte() }
    }
}
