/*
 * Lets the user enter a camera serial number, joins that camera's Wi-Fi and opens the camera
 * screen once the camera is ready. The connect button first gets fine-location permission, then a
 * location-settings check. An OK result from that check, or the keyboard's done action, runs
 * submitSerialNumber. That stores pendingSerialNumber and either connects at once or asks
 * cameraConnectionUtil to join the camera network. In that case the Wi-Fi relays subscribed in
 * onAttach call connectToCamera later: cameraWifiRelay from Android Q onward, wiFiNameRelay on
 * older versions. connectionStateRelay drives the activity loader, and only below Q.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.google.android.gms.location.LocationRequest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.hideKeyboard
import com.melrerex.media_uploader.util.logNetworkError
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.editorActions
import com.jakewharton.rxrelay2.BehaviorRelay
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.autoDispose
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import org.apache.commons.lang3.StringUtils
import org.threeten.bp.LocalDateTime
import timber.log.Timber
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ConnectFirstCameraController : BaseController() {

    @Inject
    lateinit var vtDataManager: VirtualTourRepository

    @Inject
    lateinit var cameraConnectionUtil: CameraConnectionUtil // Injected within onContextAvailable

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val serialNumberText: EditText by bindView(R.id.serial_number_text)
    private val connectButton: TextView by bindView(R.id.connect_button)
    /**
     * Serial number of the current connection attempt. While it is non-null, the Wi-Fi relay
     * callbacks may start connectToCamera. It is cleared after a successful connection and on
     * detach.
     */
    private var pendingSerialNumber: String? = null
    /**
     * Starts false, and a new subscriber in onAttach gets the latest value, so the loader state is
     * restored on reattach. It is serialized because the delayed reset in setConnecting runs on
     * the default scheduler of Completable.delay rather than the main thread.
     */
    private val connectionStateRelay = BehaviorRelay.createDefault(false).toSerialized()

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(
            R.layout.vt_controller_connect_first_camera, container, false
        )
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onViewCreated(view: View) {
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Only IME_ACTION_DONE submits; other editor actions pass through unhandled.
        serialNumberText.editorActions()
            .filter(ImeDoneActionPredicate)
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe { submitSerialNumber() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // This is the result of the location-settings activity started by the connect button.
            // Only RESULT_OK continues, so a declined settings change leaves the screen idle.
            RegisteredCamerasController.LOCATION_SETTINGS_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                submitSerialNumber()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Because this is a BehaviorRelay, it emits the current state immediately, which shows or
        // hides the loader right after attach.
        connectionStateRelay.autoDispose(ControllerScopeProvider.from(this))
            .subscribe({ connecting ->
                when (connecting) {
                    true -> (activity as BaseActivity).showLoader()
                    false -> (activity as BaseActivity).dismissLoader()
                }
            }, TimberErrorFunction)

        // The check runs from Android Q onward. distinctUntilChanged keeps repeated true values
        // from starting connectToCamera twice, and nothing happens unless a serial is pending.
        cameraConnectionUtil.cameraWifiRelay
            .distinctUntilChanged()
            .applyIOToUIObservable()
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({ available ->
                Timber.d("cameraWiFiRelay available: " + available)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (available && pendingSerialNumber != null) {
                        connectToCamera()
                    }
                }
            }, ConnectionErrorLogConsumer)
        // Below Q, the reported network name is compared with the SSID derived from the pending
        // serial. The "== true" test treats a missing serial or a null SSID as no match.
        cameraConnectionUtil.wiFiNameRelay
            .distinctUntilChanged()
            .applyIOToUIObservable()
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({ wifiName ->
                Timber.d("WiFiName: %s", wifiName)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val thetaSSID = pendingSerialNumber?.let(cameraConnectionUtil::getCameraSsid)
                    Timber.d("thetaSSID: %s", thetaSSID)
                    if (thetaSSID?.equals(wifiName) == true) {
                        connectToCamera()
                    }
                }
            }, ConnectionErrorLogConsumer)

        // ensureEachCombined merges the permission result into one Permission per click, which the
        // when below checks in order: granted, rationale, then permanently denied.
        connectButton.clicks()
            .compose(RxPermissions(activity as FragmentActivity).ensureEachCombined(ACCESS_FINE_LOCATION))
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({ permission ->
                when {
                    // Starts the location-settings check with the single-update request from the
                    // companion; the result arrives in onActivityResult.
                    permission.granted -> {
                        // All Good
                        startActivityForResult(
                            LocationSettingsRequestActivity.createIntent(
                                applicationContext!!, locationRequest
                            ), RegisteredCamerasController.LOCATION_SETTINGS_REQUEST_CODE
                        )
                    }

                    // Only explains the need for the permission; the user must tap connect again
                    // to be asked once more.
                    permission.shouldShowRequestPermissionRationale -> {
                        // At least one denied permission without ask never again
                        AlertDialog.Builder(activity!!).apply {
                            setMessage(R.string.vt_connect_camera_permissions_rationale_dialog_message)
                            setPositiveButton(
                                R.string.vt_connect_camera_permissions_rationale_dialog_dismiss_button,
                                null
                            )
                            setCancelable(false)
                            show()
                        }
                    }

                    else -> {
                        // At least one denied permission with ask never again
                        Toast.makeText(
                            applicationContext, R.string.vt_connect_camera_permissions_denied,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }, { throwable: Throwable? ->
                // Error happened
                Timber.e(throwable)
                // Reached only when the permission stream itself errors, not when the permission
                // is denied.
                Toast.makeText(
                    applicationContext, R.string.vt_connect_camera_permissions_failed,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    override fun onDetach(view: View) {
        // With the serial cleared, later Wi-Fi relay emissions cannot start a connection after the
        // view leaves.
        pendingSerialNumber = null
        // Hides any loader still shown by a pending connection attempt.
        connectionStateRelay.accept(false)
        super.onDetach(view)
    }

    /**
     * Example: serial "1234" whose derived SSID equals the connected SSID goes straight to
     * connectToCamera. Otherwise the Wi-Fi join is requested, and a relay callback finishes the
     * job.
     */
    private fun submitSerialNumber() {
        if (validateSerialNumber()) {
            serialNumberText.hideKeyboard()
            pendingSerialNumber = serialNumberText.text.toString()
            val thetaSSID = cameraConnectionUtil.getCameraSsid(pendingSerialNumber!!)
            if (cameraConnectionUtil.getConnectedSsid() == thetaSSID) {
                connectToCamera()
            } else {
                // Must come before the join request so the loader is already up (below Q) when a
                // relay reacts.
                setConnecting(true)
                cameraConnectionUtil.connectToCamera(pendingSerialNumber!!)
            }
        }
    }

    private fun validateSerialNumber(): Boolean {
        val errorMessage = when {
            // Blank text, including four spaces, and text shorter than four characters both map to
            // the missing-serial message. For example, "AB1" (length 3) fails and "AB12" passes. 0
            // means no error.
            !StringUtils.isBlank(serialNumberText.text) -> {
                when (StringUtils.length(serialNumberText.text)) {
                    in 4..Int.MAX_VALUE -> 0
                    else -> R.string.vt_connect_camera_serial_number_missing
                }
            }

            else -> R.string.vt_connect_camera_serial_number_missing
        }
        // An invalid entry shows a dialog and stops submitSerialNumber before the serial or SSID
        // is used.
        return if (errorMessage != 0) {
            AlertDialog.Builder(activity as Context).apply {
                setMessage(errorMessage)
                setPositiveButton(R.string.vt_connect_camera_dismiss, null)
                show()
            }
            false
        } else true
    }

    /**
     * Waits for camera readiness behind a loader dialog. On success it saves the camera with the
     * current time, selects it and opens the camera screen. On failure it shows a toast and keeps
     * pendingSerialNumber, so a later change on a Wi-Fi relay can try again.
     */
    private fun connectToCamera() {
        cameraConnectionUtil.monitorCameraReadiness()
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity!!)
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({
                // Save this serial number
                vtDataManager.saveRegisteredCamera(
                    RegisteredCamera(
                        pendingSerialNumber!!,
                        LocalDateTime.now()
                    )
                )
                // The serial must be used before it is cleared two lines below, because clearing
                // it stops further relay-triggered attempts.
                vtDataManager.selectedCamera = pendingSerialNumber

                // Show Camera
                pendingSerialNumber = null
                (activity as VirtualTourCameraActivity).showCameraScreen()
            }, { t ->
                t.logNetworkError()

                // Unable to connect to the camera
                Toast.makeText(
                    applicationContext!!,
                    R.string.vt_connect_camera_connection_failed,
                    Toast.LENGTH_LONG
                ).show()
            })
    }

    private fun setConnecting(connecting: Boolean) {
        // From Q onward this relay shows no loader at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        if (connecting) {
            // If no connection ever completes, the delayed timer below still clears the loader.
            // The timer is not cancelled by a later false, so it may fire after the loader is
            // already hidden.
            connectionStateRelay.accept(true)
            // Clear the connecting state again after 30 seconds
            Completable.complete().delay(RegisteredCamerasController.CONNECTING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .autoDispose(ControllerScopeProvider.from(this))
                .subscribe({ connectionStateRelay.accept(false) }, TimberErrorFunction)
        } else {
            connectionStateRelay.accept(false)
        }
    }

    /**
     * Shared error handler for these subscriptions; it only logs.
     */
    object TimberErrorFunction : Function1<Throwable, Unit> {
        override operator fun invoke(throwable: Throwable) {
            Timber.e(throwable)
        }
    }

    object ImeDoneActionPredicate : Predicate<Int> {
        override fun test(actionId: Int): Boolean {
            return actionId == EditorInfo.IME_ACTION_DONE
        }
    }

    companion object {
        /**
         * Shared by all instances; setNumUpdates(1) asks for a single location update.
         */
        private val locationRequest = LocationRequest.create()
            .apply { setNumUpdates(1) }
    }
}
