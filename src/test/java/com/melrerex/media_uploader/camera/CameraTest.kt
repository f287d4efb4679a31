/*
 * Drives the 360 camera screen under Robolectric: the first-run intro, connecting by serial
 * number, the location permission and settings round trips, joining the camera's Wi-Fi, the live
 * preview, taking and returning a photo, and the list of registered cameras. Each test signs in,
 * opens VirtualTourCameraActivity through openCamera, and follows every tap or callback with
 * settle before asserting. Joining Wi-Fi works by taking a snapshot of the connectivity callbacks
 * before a tap and handing a fresh network to the one callback the app added; joinCameraWifi keeps
 * that callback in wifiCallback for later loss events. Failure paths set the camera.host system
 * property to another value and always restore it in a finally block. The preview is checked
 * through the SphericalView's private panorama bitmap, read by reflection.
 */
package com.melrerex.media_uploader.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lespinside.simplepanorama.view.SphericalView
import com.melrerex.media_uploader.AppTest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamera
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.clickMenu
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.openDashboardFrom
import com.melrerex.media_uploader.dashboard.DashboardTest.Companion.toolbarWith
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.vt.VirtualTourTest.Companion.openToursFrom
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDateTime

/** Jobs 21, 22 and 31: connect a 360 camera, its live preview and a 360 photo, registered cameras. */
class CameraTest : AppTest() {
    /**
     * A getter rather than a stored value, so every use asks the current app for the service;
     * tests read its shadow's callback list and bound network through it.
     */
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Also read again on each use; tests check registered and selected cameras straight in this
     * repository as well as on screen.
     */
    private val tours get() = app.appComponent.provideVirtualTourRepository()

    @Test
    fun connectFirstCameraJoinsItsWifiAndOpensThePreview() {
        signIn()
        val camera = openCamera()
        // The first time, the three-step intro comes over the connect screen.
        assertTrue("Turn on your 360 camera." in camera.texts())
        // Index 2 is the third and last intro page, whose skip button reads Done; tap checks that
        // label before clicking.
        camera.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        settle()
        assertTrue("Place the camera in the middle of the room and take a photo." in camera.texts())
        camera.tap(R.id.skip_button, "Done")
        assertTrue("Connect" in camera.texts())

        camera.findViewById<EditText>(R.id.serial_number_text).setText("00223344")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Callbacks registered before Connect, so joinCameraWifi can single out the one request
        // the tap adds.
        val before = shadowOf(connectivity).networkCallbacks.toSet()
        camera.tap(R.id.connect_button)
        passLocationSettings(camera)

        // The app asks for the camera's Wi-Fi; the phone joins it.
        val wifi = joinCameraWifi(before)
        waitUntil(20_000) { panorama(camera) != null }
        // The app must have bound the whole process to the network joinCameraWifi made available.
        assertEquals(wifi, connectivity.boundNetworkForProcess)
        assertEquals(listOf("00223344"), tours.getRegisteredCameras().map { it.serialNumber })
        assertEquals("00223344", tours.selectedCamera)

        // Under the preview, the registered camera is selected.
        camera.tap(R.id.cancel_button)
        // single fails on zero or several rows, so this also checks the camera was registered only
        // once.
        val row = cameraRows(camera).single()
        assertTrue(visibleTexts(row).containsAll(listOf("00223344", "Added " + today())))
        assertTrue(row.findViewById<RadioButton>(R.id.radio_button).isChecked)
    }

    @Test
    fun connectChecksSerialPermissionAndReadiness() {
        signIn()
        // Clearing the intro flag opens the screen straight on the connect form.
        tours.clearShowCameraIntro() // intro seen
        val camera = openCamera()
        val serial = camera.findViewById<EditText>(R.id.serial_number_text)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Empty, blank and a three-character serial must each stop at the same alert;
        // passLocationSettings returns at once if no settings screen was started.
        for (text in listOf("", "   ", "002")) {
            serial.setText(text)
            camera.tap(R.id.connect_button)
            passLocationSettings(camera)
            assertEquals("Please enter the serial number.", dismissAlert())
        }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // Denied: a toast; denied once before: the rationale.
        serial.setText("00223344")
        camera.tap(R.id.connect_button)
        // The first denial, with no rationale flag set, only shows a toast.
        answerPermission(camera, PackageManager.PERMISSION_DENIED)
        assertEquals("Connecting to the camera needs the location permission.", ShadowToast.getTextOfLatestToast())
        // With the rationale flag on, the same denial must show the explanatory alert instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        camera.tap(R.id.connect_button)
        answerPermission(camera, PackageManager.PERMISSION_DENIED)
        assertEquals("To find the camera's Wi-Fi network, allow access to your location.", dismissAlert())

        // The camera never gets ready (its address answers 404): toast, nothing saved.
        System.setProperty("camera.host", "127.0.0.1/none")
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val before = shadowOf(connectivity).networkCallbacks.toSet()
            camera.tap(R.id.connect_button)
            passLocationSettings(camera)
            joinCameraWifi(before)
            waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "Could not connect to the camera." }
        } finally {
            System.setProperty("camera.host", "127.0.0.1")
        }
        // A camera that never became ready must be neither saved nor shown in the preview.
        assertTrue(tours.getRegisteredCameras().isEmpty())
        assertNull(panorama(camera))
    }

    @Test
    fun livePreviewTakesA360PhotoAndReturnsIt() {
        signIn()
        val (camera, _) = connectRegisteredCamera()
        val frame = panorama(camera)!!
        // Integer division: a 2048 by 1024 frame gives 2, and any width from twice to just under
        // three times the height also passes.
        assertEquals(2, frame.width / frame.height)

        // The camera does not answer the first shot: the error shows, the preview goes on and the shutter takes another.
        System.setProperty("camera.host", "127.0.0.1/none")
        try {
            camera.tap(R.id.shooter_button)
            waitUntil(20_000) { "Something went wrong" in camera.texts() }
        } finally {
            System.setProperty("camera.host", "127.0.0.1")
        }
        val last = panorama(camera)
        // Compares references, so it waits until the preview has replaced its bitmap after the
        // error, showing the live feed went on.
        waitUntil { panorama(camera) !== last }
        assertTrue(camera.findViewById<View>(R.id.shooter_button).isEnabled)
        camera.tap(R.id.shooter_button)
        assertTrue("Taking photo" in camera.texts())
        waitUntil(20_000) { "New photo" in camera.texts() }
        // Each check first advances the paused main looper by 50 ms so delayed posts that show the
        // taken photo can run.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); panorama(camera) != null }
        val shot = panorama(camera)!!
        assertEquals(2048, shot.width)
        // performIdentifierAction returns true only if Done was handled; the activity must then
        // finish with the photo as its result.
        assertTrue(toolbarWith(camera, R.id.menu_done).menu.performIdentifierAction(R.id.menu_done, 0))

        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val photo = shadowOf(camera).resultIntent.getParcelableExtra<ListingVirtualTourPhoto>("EXTRA_NEW_PHOTO")!!
        val file = File(photo.url!!.path!!)
        assertTrue(file.name.startsWith("84215537_360") && file.length() > 0)
        // For 84215537_360x.jpg the thumbnail must be 84215537_360x_thumb.jpg; replace swaps every
        // .jpg in the name.
        assertEquals(file.name.replace(".jpg", "_thumb.jpg"), photo.thumbFileName)
        assertTrue(photo.id < 0)
    }

    @Test
    fun previewShowsAPhotoThatFailsToLoadAndLostWifiOnce() {
        signIn()
        val (camera, wifi) = connectRegisteredCamera()
        camera.tap(R.id.shooter_button)
        waitUntil(20_000) { "New photo" in camera.texts() }
        // The photo's file is gone when its screen comes back.
        camera.externalCacheDir!!.listFiles()!!.filter { it.name.startsWith("84215537_360") }.forEach { it.delete() }
        // Cycles the controller kept by openCamera through pause, stop, start and resume, which
        // makes the photo screen load its file again.
        cameraActivity.pause().stop().start().resume()
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not load the photo.", ShadowToast.getTextOfLatestToast())

        // Back on the preview, the camera's Wi-Fi goes away.
        camera.onBackPressed()
        settle()
        // Both loss callbacks fire in a row; the count below checks that they raise only one alert
        // between them.
        wifiCallback.onLost(wifi)
        wifiCallback.onUnavailable()
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertEquals("The connection to the camera was lost.", dismissAlert())
        // After the alert the screen is back at the camera list, whose button reads Continue.
        assertTrue("Continue" in camera.texts())
    }

    @Test
    fun devicesListAddsAndDeletesCameras() {
        signIn()
        val dashboard = openDashboardFrom(this)
        clickMenu(dashboard, R.id.menu_devices)
        settle()
        assertTrue(cameraRows(dashboard).isEmpty())
        dashboard.tap(R.id.add_new_button, "Add a camera")
        // The padded serial must be saved trimmed, so row and repository both hold 00998877.
        dashboard.findViewById<EditText>(R.id.serial_number_text).setText(" 00998877 ")
        dashboard.tap(R.id.save_button)
        val row = cameraRows(dashboard).single()
        assertTrue(visibleTexts(row).containsAll(listOf("00998877", "Added " + today())))
        assertEquals(listOf("00998877"), tours.getRegisteredCameras().map { it.serialNumber })

        row.findViewById<View>(R.id.delete_button).performClick()
        settle()
        // Deletion happens only after the confirmation's positive button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(visibleTexts(dialog.window!!.decorView).containsAll(listOf("Delete camera", "Do you want to delete this camera?")))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(cameraRows(dashboard).isEmpty())
        assertTrue(tours.getRegisteredCameras().isEmpty())
    }

    @Test
    fun blankSerialAndContinueWithoutSelection() {
        signIn()
        // With one camera already registered the list shows and the layout's add button stays
        // hidden, so adding goes through the toolbar menu.
        tours.saveRegisteredCamera(RegisteredCamera("00223344", LocalDateTime.now()))
        val camera = openCamera()
        assertTrue(camera.findViewById<View>(R.id.add_new_button).visibility != View.VISIBLE)
        assertTrue(toolbarWith(camera, R.id.menu_add_new).menu.performIdentifierAction(R.id.menu_add_new, 0))
        settle()
        camera.findViewById<EditText>(R.id.serial_number_text).setText("  ")
        camera.tap(R.id.save_button)
        assertEquals("Please enter the serial number.", dismissAlert())
        camera.tap(R.id.close_button)
        // Closing the form after the alert leaves only the camera saved at the start.
        assertEquals(1, tours.getRegisteredCameras().size)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Nothing was picked in the list, so Continue must stop at the toast even with the
        // permission granted.
        camera.tap(R.id.continue_button, "Continue")
        passLocationSettings(camera)
        assertEquals("Please select a camera.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraConnectsAgainAfterTheBuilderLeftIt() {
        signIn()
        val vt = openToursFrom(this, "77 Cedar Lane")
        val internet = connectivity.activeNetwork!!
        // Gives the active network the internet capability so the builder's callbacks get a usable
        // default network.
        shadowOf(connectivity.getNetworkCapabilities(internet)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Two rounds, so the second connect shows the camera works again after the first round
        // left it.
        repeat(2) {
            // Build opens the camera by itself; Android tells the builder's new callback of the default network.
            val before = shadowOf(connectivity).networkCallbacks.toSet()
            vt.tap(R.id.build_tour_button)
            // peek leaves the started intent in place; nextStartedActivityForResult takes it
            // below.
            waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shadowOf(vt).peekNextStartedActivityForResult() != null }
            (shadowOf(connectivity).networkCallbacks - before).forEach { it.onAvailable(internet) }
            val (camera, _) = connectRegisteredCamera(shadowOf(vt).nextStartedActivityForResult.intent)
            // Back leaves the preview and the camera, then the builder, which leaves the camera's Wi-Fi.
            camera.onBackPressed()
            // The first back leaves the preview for the list, the second leaves the camera screen.
            camera.onBackPressed()
            assertTrue(camera.isFinishing)
            vt.onBackPressed()
            waitUntil { vt.findViewById<View>(R.id.build_tour_button)?.isShown == true }
        }
    }

    /** A registered camera picked in the list and Continue; the phone joins its Wi-Fi. */
    private fun connectRegisteredCamera(intent: Intent = VirtualTourCameraActivity.createIntent(app, "84215537")): Pair<VirtualTourCameraActivity, android.net.Network> {
        // Saves a camera only when none exists, so the list always has exactly the one row that
        // single expects.
        if (tours.getRegisteredCameras().isEmpty()) tours.saveRegisteredCamera(RegisteredCamera("00223344", LocalDateTime.now()))
        val camera = openCamera(intent)
        cameraRows(camera).single().findViewById<View>(R.id.card_view).performClick()
        settle()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val before = shadowOf(connectivity).networkCallbacks.toSet()
        camera.tap(R.id.continue_button, "Continue")
        passLocationSettings(camera)
        val wifi = joinCameraWifi(before)
        waitUntil(20_000) { panorama(camera) != null }
        // Returns the network too, so a test can report that exact network as lost.
        return camera to wifi
    }

    /**
     * Kept from the last openCamera so a test can drive the activity's lifecycle; reading it
     * before any openCamera throws.
     */
    private lateinit var cameraActivity: ActivityController<VirtualTourCameraActivity>

    private fun openCamera(intent: Intent = VirtualTourCameraActivity.createIntent(app, "84215537")): VirtualTourCameraActivity {
        cameraActivity = Robolectric.buildActivity(VirtualTourCameraActivity::class.java, intent).setup()
        return cameraActivity.get()
    }

    /** Runs the location settings screen the app started and hands its result back. */
    private fun passLocationSettings(camera: Activity) {
        settle()
        // Returns at once when the camera started nothing for a result; otherwise it takes that
        // started intent, which also clears it.
        val started = shadowOf(camera).nextStartedActivityForResult ?: return
        assertEquals(LocationSettingsRequestActivity::class.java.name, started.intent.component!!.className)
        val settings = Robolectric.buildActivity(LocationSettingsRequestActivity::class.java, started.intent).setup().get()
        // The settings screen finishes by itself; its result code and intent are then handed back
        // to the camera screen.
        waitUntil { settings.isFinishing }
        shadowOf(camera).receiveResult(started.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        settle()
    }

    /** The phone joins the Wi-Fi network the app requested after [before] were registered. */
    private lateinit var wifiCallback: NetworkCallback

    private fun joinCameraWifi(before: Set<NetworkCallback>): android.net.Network {
        // Counts only callbacks added after before; single throws unless exactly one was added,
        // and that one is kept for later loss events.
        wifiCallback = (shadowOf(connectivity).networkCallbacks - before).single()
        val network = ShadowNetwork.newInstance(77)
        wifiCallback.onAvailable(network)
        settle()
        return network
    }

    private fun answerPermission(activity: Activity, result: Int) {
        settle()
        // Answers the started permission request with the two extras a platform permission result
        // carries, so the activity sees result for fine location.
        val request = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        settle()
    }

    private fun dismissAlert(): String {
        settle()
        // Always reads the newest dialog, which must be an AlertDialog still showing.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        return message
    }

    /**
     * The condition holds at once, so this gives waitUntil a single pass between steps.
     */
    private fun settle() = waitUntil { true }

    private fun Activity.tap(id: Int, text: String? = null) {
        val view = findViewById<View>(id)
        // With a label given, the view must be a TextView with that text, catching a tap on the
        // right id but the wrong screen.
        if (text != null) assertEquals(text, (view as android.widget.TextView).text.toString())
        // performClick returns true only when a click listener ran.
        assertTrue(view.performClick())
        settle()
    }

    private fun panorama(activity: Activity): Bitmap? {
        // Null when the screen has no spherical view, which tests use to tell the preview is not
        // shown; the reflected field may itself be null.
        val view = activity.findViewById<SphericalView>(R.id.spherical_view) ?: return null
        return SphericalView::class.java.getDeclaredField("panorama").apply { isAccessible = true }.get(view) as Bitmap?
    }

    private fun cameraRows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only the children the RecyclerView has laid out, with no check that the list is shown.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Same form as a row's Added date: full month name, unpadded day, comma, four-digit year.
     */
    private fun today() = LocalDateTime.now().format(org.threeten.bp.format.DateTimeFormatter.ofPattern("MMMM d, yyyy"))
}
