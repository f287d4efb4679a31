/*
 * Lists the user's registered cameras and, when opened in selection mode, takes the user from
 * picking one to joining its Wi-Fi network and opening the camera screen. The continue button asks
 * for fine location permission, then for location settings through
 * LocationSettingsRequestActivity, and onActivityResult passes the adapter's selected camera to
 * selectCamera. selectCamera stores pendingSerialNumber and either connects at once or asks
 * CameraConnectionUtil to join the camera network. When that network shows up, the relay
 * subscriptions set up in onAttach call connectToCamera. Outside selection mode, the screen only
 * adds and deletes cameras. The activity's loader is driven through connectingStateRelay.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.google.android.gms.location.LocationRequest
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.logNetworkError
import com.melrerex.media_uploader.util.setShown
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.autoDispose
import io.reactivex.Completable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber

/**
 * Implements CameraListAdapter.CameraClickListener, so the adapter reports delete taps back to
 * this controller.
 */
class RegisteredCamerasController(bundle: Bundle?) :
    BaseController(bundle),
    CameraListAdapter.CameraClickListener {
    /**
     * Packs the flag into the args bundle, so the primary constructor reads the same value when
     * Conductor recreates the controller from its bundle.
     */
    constructor(selectionEnabled: Boolean) : this(
        bundleOf(SELECTION_ENABLED_TAG to selectionEnabled)
    )

    /**
     * Both injected fields are set in onContextAvailable and must not be touched before that.
     */
    @Inject
    lateinit var vtDataManager: VirtualTourRepository

    @Inject
    lateinit var cameraConnectionUtil: CameraConnectionUtil

    /**
     * Throws if the bundle is null; a bundle that lacks the key yields false.
     */
    private val selectionEnabled = bundle?.getBoolean(SELECTION_ENABLED_TAG)!!

    /**
     * Created in onViewCreated and cleared in onDestroyView; callers use ?. so they do nothing
     * while no view exists.
     */
    private var adapter: CameraListAdapter? = null
    /**
     * Serial of the camera whose network is being joined; set by selectCamera, read by both relay
     * handlers and connectToCamera, cleared after a successful connection and on detach.
     */
    private var pendingSerialNumber: String? = null
    /**
     * Starts false; true shows the activity loader and false dismisses it. It is serialized
     * because the timeout's accept(false) comes from the delay scheduler's thread while the other
     * calls come from the main thread.
     */
    private val connectingStateRelay = BehaviorRelay.createDefault(false).toSerialized()

    /**
     * These bindings are valid only between view creation and view destruction.
     */
    private val toolbar by bindView<Toolbar>(R.id.toolbar)
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val addNewButton by bindView<TextView>(R.id.add_new_button)
    private val continueButtonGroup by bindView<Group>(R.id.continue_button_group)
    private val continueButton by bindView<TextView>(R.id.continue_button)

    /**
     * Injection has to happen here, because onViewCreated reads vtDataManager straight away.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        return inflater.inflate(R.layout.vt_controller_registered_cameras, container, false)
    }

    override fun onViewCreated(view: View) {
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.inflateMenu(R.menu.vt_controller_registered_cameras)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_add_new -> {
                    pushAddCameraController()
                    true
                }
                else -> false
            }
        }
        val registeredCameras = vtDataManager.getRegisteredCameras()
        // Null when no registered serial equals the stored selectedCamera; it is passed to the
        // adapter as its starting selection.
        val selectedItem = registeredCameras.firstOrNull {
            it.serialNumber == vtDataManager.selectedCamera
        }
        adapter = CameraListAdapter(
            items = registeredCameras,
            selectable = selectionEnabled,
            selectedItem = selectedItem,
            listener = this
        )
        recyclerView.adapter = adapter
        // In selection mode the add button is hidden and the continue group is shown; otherwise
        // the reverse.
        addNewButton.setShown(!selectionEnabled)
        addNewButton.setOnClickListener { pushAddCameraController() }
        continueButtonGroup.setShown(selectionEnabled)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Every subscription in onAttach uses the controller scope, so it is disposed when that
        // scope ends and is made again on the next attach.
        connectingStateRelay
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe(
                {
                    when (it) {
                        true -> (activity as BaseActivity).showLoader()
                        false -> (activity as BaseActivity).dismissLoader()
                    }
                },
                Timber::e
            )
        if (selectionEnabled) {
            // distinctUntilChanged stops repeated equal availability values from starting another
            // connection.
            cameraConnectionUtil.cameraWifiRelay
                .distinctUntilChanged()
                .applyIOToUIObservable()
                .autoDispose(ControllerScopeProvider.from(this))
                .subscribe(
                    {
                        Timber.d("cameraWiFiRelay available: $it")
                        // From Android 10 on, the connection is picked up here once the camera network is available
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // A non-null pendingSerialNumber means a selection is still pending. It is
                            // cleared after a successful connection and on detach, so a later
                            // network change alone never starts a connection.
                            if (it && pendingSerialNumber != null) {
                                connectToCamera()
                            }
                        }
                    },
                    { e -> logNetworkError(e) }
                )
            cameraConnectionUtil.wiFiNameRelay
                .distinctUntilChanged()
                .applyIOToUIObservable()
                .autoDispose(ControllerScopeProvider.from(this))
                .subscribe(
                    {
                        Timber.d("WiFiName: %s", it)
                        // Before Android 10, the connection is detected by matching the current Wi-Fi name
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // Null when no selection is pending, which keeps the match below from
                            // firing.
                            val thetaSsid = pendingSerialNumber?.let {
                                cameraConnectionUtil.getCameraSsid(it)
                            }
                            Timber.d("thetaSSID: %s", thetaSsid)
                            // For example, with pending serial X and getCameraSsid(X) returning S,
                            // a Wi-Fi name emission equal to S starts the connection; any other
                            // name is ignored.
                            if (thetaSsid != null && it == thetaSsid) {
                                connectToCamera()
                            }
                        }
                    },
                    { e -> logNetworkError(e) }
                )
        }
        // Keeps the list in step with the repository, for example after removeCamera deletes an
        // entry.
        vtDataManager.observeRegisteredCameras()
            .applyIOToUIObservable()
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({ adapter?.updateItems(it) }, { e -> logNetworkError(e) })
        // Each click asks for ACCESS_FINE_LOCATION; ensureEachCombined emits one combined
        // Permission result per click.
        continueButton.clicks()
            .compose(RxPermissions(activity as FragmentActivity).ensureEachCombined(Manifest.permission.ACCESS_FINE_LOCATION))
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe({
                // With permission granted, location settings are requested with the single-update
                // request; the outcome arrives in onActivityResult.
                if (it.granted) {
                    val intent =
                        LocationSettingsRequestActivity
                            .createIntent(applicationContext!!, locationRequest)
                    startActivityForResult(intent, LOCATION_SETTINGS_REQUEST_CODE)
                } else if (it.shouldShowRequestPermissionRationale) {
                    AlertDialog.Builder(activity!!)
                        .setMessage(R.string.vt_connect_camera_permissions_rationale_dialog_message)
                        .setPositiveButton(
                            R.string.vt_connect_camera_permissions_rationale_dialog_dismiss_button,
                            null
                        )
                        .setCancelable(false)
                        .show()
                } else {
                    // Denied with no rationale to show, so only a toast is shown.
                    Toast.makeText(
                        applicationContext,
                        R.string.vt_connect_camera_permissions_denied,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }, {
                // Errors from the permission request end up here.
                Timber.e(it)
                Toast.makeText(
                    applicationContext,
                    R.string.vt_connect_camera_permissions_failed,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only the location-settings request is handled here; every other request code goes to the
        // superclass.
        if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses the adapter's current selection; a null adapter or an empty selection
                // reaches selectCamera as null and shows the no-selection toast.
                selectCamera(adapter?.getSelectedItem())
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Tapping a camera's delete button offers deletion. Selection for connecting starts from the
     * continue button.
     */
    override fun onDeleteCameraClicked(registeredCamera: RegisteredCamera) {
        showDeleteDialog(registeredCamera)
    }

    override fun onDestroyView(view: View) {
        // Drops the adapter together with the view, so it does not keep the old RecyclerView's
        // items.
        adapter = null
        super.onDestroyView(view)
    }

    override fun onDetach(view: View) {
        // Clearing the pending serial stops a network change after returning from starting a
        // connection. Sending false dismisses any loader left on the activity.
        pendingSerialNumber = null
        connectingStateRelay.accept(false)
        super.onDetach(view)
    }

    private fun selectCamera(registeredCamera: RegisteredCamera?) {
        // With nothing selected, no state changes and only the toast is shown.
        if (registeredCamera == null) {
            Toast
                .makeText(
                    applicationContext!!,
                    R.string.vt_registered_cameras_no_camera_selected,
                    Toast.LENGTH_SHORT
                )
                .show()
            return
        }
        // Must be set before either branch, because connectToCamera and the relay handlers read
        // it.
        pendingSerialNumber = registeredCamera.serialNumber
        val expectedSsid = cameraConnectionUtil.getCameraSsid(pendingSerialNumber!!)
        // Already on the camera's network, so no switch is needed
        if (cameraConnectionUtil.getConnectedSsid() == expectedSsid) {
            connectToCamera()
        } else {
            // On Android 10 and later this call does nothing, so there the loader is not shown
            // while the network is joined.
            updateConnectingState(true)
            // The result comes back through cameraWifiRelay or wiFiNameRelay, not through a return
            // value.
            cameraConnectionUtil.connectToCamera(pendingSerialNumber!!)
        }
    }

    private fun showDeleteDialog(registeredCamera: RegisteredCamera) {
        AlertDialog
            .Builder(activity!!)
            .setTitle(R.string.vt_registered_cameras_delete_dialog_title)
            .setMessage(R.string.vt_registered_cameras_delete_dialog_message)
            .setPositiveButton(R.string.vt_registered_cameras_delete_dialog_delete_button) { dialog, _ ->
                dialog.dismiss()
                // The list refreshes through the observeRegisteredCameras subscription, not by
                // editing the adapter here.
                removeCamera(registeredCamera)
            }
            .setNegativeButton(R.string.vt_registered_cameras_delete_dialog_cancel_button, null)
            .show()
    }

    private fun removeCamera(registeredCamera: RegisteredCamera) {
        vtDataManager.removeRegisteredCamera(registeredCamera)
    }

    private fun pushAddCameraController() {
        // VerticalChangeHandler(false) keeps this controller's view under the pushed one during
        // the push.
        router.pushController(
            RouterTransaction.with(AddCameraController(this))
                .pushChangeHandler(VerticalChangeHandler(false))
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    private fun connectToCamera() {
        // On success the serial is saved as the selected camera and the camera screen opens. On
        // error pendingSerialNumber stays set, so on Android 10 and later a later true from
        // cameraWifiRelay calls this again.
        cameraConnectionUtil.monitorCameraReadiness()
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity!!)
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe(
                {
                    // The serial must be stored before pendingSerialNumber is cleared, since it is read
                    // from that field.
                    vtDataManager.selectedCamera = pendingSerialNumber
                    pendingSerialNumber = null
                    (activity as VirtualTourCameraActivity).showCameraScreen()
                },
                {
                    // The error is logged and a toast is shown; the pending selection is kept.
                    logNetworkError(it)
                    Toast.makeText(
                        applicationContext!!,
                        R.string.vt_connect_camera_connection_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
    }

    private fun updateConnectingState(connecting: Boolean) {
        // The loader is managed this way only before Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return
        }
        if (connecting) {
            // For example, accept(true) at 0 s is followed by accept(false) at 30 s. The timer is
            // not cancelled by a successful connection, only by the end of the controller scope.
            connectingStateRelay.accept(true)
            // Hide the loader again if no connection shows up within the timeout
            Completable.complete()
                .delay(CONNECTING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .autoDispose(ControllerScopeProvider.from(this))
                .subscribe(
                    { connectingStateRelay.accept(false) },
                    Timber::e
                )
        } else {
            connectingStateRelay.accept(false)
        }
    }

    companion object {
        private const val SELECTION_ENABLED_TAG = "SELECTION_ENABLED"
        /**
         * Public request code matched in onActivityResult.
         */
        const val LOCATION_SETTINGS_REQUEST_CODE = 1001
        /**
         * Delay after which the pre-Android 10 connecting loader is dismissed.
         */
        const val CONNECTING_TIMEOUT_SECONDS = 30L

        /**
         * One request shared by all instances; numUpdates = 1 asks for a single location update
         * and is passed to LocationSettingsRequestActivity.
         */
        private val locationRequest =
            LocationRequest
                .create()
                .apply {
                    numUpdates = 1
                }
    }
}
