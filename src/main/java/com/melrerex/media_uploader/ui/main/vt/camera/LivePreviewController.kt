/*
 * Runs the spherical camera screen. It shows live preview frames in a spherical view, takes a
 * photo on request, saves it as a JPEG cache file and opens the next screen with that file and the
 * current view angle. Preview frames come from a generated Flowable that opens an MJPEG stream,
 * reads frames, closes the stream when it ends and retries after I/O failures. liveViewDisposable
 * holds that one subscription, so starting and stopping go through it. Wi-Fi relays, watched while
 * the screen is attached, start the preview on connection and, on loss, show a dialog whose
 * dismissal closes the screen.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import camera.spherical.client.network.HttpCameraClient
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.storage.MediaStorage
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.ThreeDotsLoaderView
import com.melrerex.media_uploader.util.applyIOToUIFlowable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.logNetworkError
import com.melrerex.media_uploader.util.setShown
import com.lespinside.simplepanorama.view.SphericalView
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import timber.log.Timber
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class LivePreviewController : BaseController {

    /**
     * This is lateinit, so any access before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var cameraConnectionUtil: CameraConnectionUtil

    private val sphericalView: SphericalView by bindView(R.id.spherical_view)
    private val messageLayout: LinearLayout by bindView(R.id.message_layout)
    private val messageTitle: TextView by bindView(R.id.message_title)
    private val messageSubtitle: TextView by bindView(R.id.message_subtitle)
    private val messageLoader: ThreeDotsLoaderView by bindView(R.id.message_loader)
    private val cancelButton: TextView by bindView(R.id.cancel_button)
    private val shooterButton: ImageView by bindView(R.id.shooter_button)
    private val bottomGroup: Group by bindView(R.id.bottom_group)

    /**
     * Read from the arguments bundle, then passed to createCacheFile and to NewPhotoController.
     */
    private var mlsNumber: String

    // Cleared once the disconnect dialog has been shown; later connection changes are ignored
    private var isActive = true

    /**
     * Stores the number in the args bundle, so the framework can rebuild the controller through
     * the Bundle constructor.
     */
    constructor(mlsNumber: String) : this(
        bundleOf(
            MLS_NUMBER to mlsNumber
        )
    )

    constructor(bundle: Bundle?) : super(bundle) {
        // Both !! throw if the bundle or its MLS_NUMBER entry is missing.
        mlsNumber = bundle!!.getString(MLS_NUMBER)!!
    }

    /**
     * Null before the first start and disposed once stopped; onConnectionChanged checks both cases
     * before it restarts the preview.
     */
    private var liveViewDisposable: Disposable? = null

    private fun showTakingPhoto() {
        showState(MessageState.TAKE_PHOTO)
        bottomGroup.setShown(true)
        // A disabled shutter ignores taps, so a second shot cannot start while one is in progress.
        shooterButton.isEnabled = false
        shooterButton.setImageResource(R.drawable.ic_shooter_red)
    }

    private fun showWaiting() {
        showState(MessageState.WAITING)
        bottomGroup.setShown(true)
        shooterButton.isEnabled = true
        shooterButton.setImageResource(R.drawable.ic_shooter_white)
    }

    private fun startLiveView() {
        // Any earlier preview subscription is disposed first, so only one stream is read at a
        // time.
        liveViewDisposable.disposeIfNeeded()
        // generate calls LiveViewStreamCallable on each subscription to open a stream,
        // BitmapEmitter on each request for one frame, and StreamCloser when the flow ends. sample
        // passes on only the latest frame of each 50 ms window, at most 20 frames per second.
        // retryWhen resubscribes after I/O errors, which opens a new stream; any other error ends
        // the preview and is logged.
        liveViewDisposable = Flowable.generate(
            LiveViewStreamCallable,
            BitmapEmitter,
            StreamCloser
        )
            .sample(50, TimeUnit.MILLISECONDS)
            .doOnNext(BitmapLogConsumer)
            .retryWhen(RetryWhenFunction)
            .applyIOToUIFlowable()
            .subscribe(
                { bitmap ->
                    sphericalView.setPanorama(
                        bitmap,
                        true
                    )
                },
                Timber::e
            )
    }

    private fun stopLiveView() {
        liveViewDisposable.disposeIfNeeded()
    }

    @SuppressLint("CheckResult")
    private fun takePicture() {
        // The preview is stopped before the shot. A failed shot restarts it.
        showTakingPhoto()
        stopLiveView()
        // The shot uses its own client, which is kept so the image can be downloaded after the
        // shot.
        val camera = HttpCameraClient(System.getProperty("camera.host", "192.168.1.1"))

        // On subscription PhotoShotSource starts the shot; the emitted pair carries the shot
        // status and the last file id reported.
        Single.create(PhotoShotSource(camera))
            .flatMap { (status, fileId) ->
                Timber.d("takePicture:${status?.name}")
                // Without a file id there is nothing to download, so the chain fails here and the
                // subscriber's error handler runs as well.
                if (fileId != null) {
                    Single.just(fileId)
                } else {
                    // The view is updated through runOnUiThread because this step need not run on
                    // the main thread; if activity is null, nothing is shown.
                    activity?.runOnUiThread {
                        showState(MessageState.ERROR)
                    }
                    Single.error<String>(RuntimeException("fileId is null"))
                }
            }
            .flatMap { fileId ->
                activity?.runOnUiThread {
                    showState(MessageState.PROCESSING_PHOTO)
                }
                // The whole image is fetched into memory, then decoded and written back out as a
                // JPEG at quality 100.
                val byteArrayInputStream = camera.getImage(fileId, FileSizeListener())
                val bytes = byteArrayInputStream.rawData
                // decodeByteArray returns null for bytes it cannot decode, and the compress call
                // below then throws, which fails the Single.
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size
                )
                // applicationContext!! throws if the controller no longer has a context.
                val file = MediaStorage
                    .createCacheFile(
                        applicationContext!!,
                        mlsNumber,
                        "360",
                        "jpg"
                    )
                Timber.d("fileName = ${file.name}")
                // Closed before the file is emitted, so the next screen receives a fully written
                // file, and closed when compress throws too.
                file.outputStream().use { out ->
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        out
                    )
                }
                Single.just(file)
            }
            .applyIOToUISingle()
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe(
                { file ->
                    Timber.d("DONE!!!")
                    showState(MessageState.DONE)
                    // Yaw and pitch are read when the screen is pushed, so the next screen gets
                    // the angle the user was looking at.
                    router.pushController(
                        RouterTransaction.with(
                            NewPhotoController(
                                mlsNumber,
                                file,
                                sphericalView.camera.yaw,
                                sphericalView.camera.pitch
                            )
                        ).pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(
                                HorizontalChangeHandler()
                            )
                    )
                },
                { e ->
                    logNetworkError(e)
                    // The user can take the photo again; the message tells of the failure.
                    showWaiting()
                    showState(MessageState.ERROR)
                    startLiveView()
                }
            )

    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        return inflater.inflate(
            R.layout.vt_controller_live_preview,
            container,
            false
        )
    }

    /**
     * The screen starts idle; the preview begins only when a relay reports the camera connection
     * or a failed shot restarts it.
     */
    override fun onViewCreated(view: View) {
        cancelButton.setOnClickListener {
            activity?.onBackPressed()
        }
        shooterButton.setOnClickListener {
            takePicture()
        }

        showWaiting()
    }

    /**
     * AutoDispose ties each relay subscription to the controller's lifecycle, so each attach
     * subscribes afresh.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        sphericalView.onResume()

        // From Q on, this availability relay decides the connection; below Q the SSID relay below
        // does. Only one of them calls onConnectionChanged, and distinctUntilChanged drops
        // repeated values.
        cameraConnectionUtil.cameraWifiRelay
            .distinctUntilChanged()
            .applyIOToUIObservable()
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe(
                { available ->
                    Timber.d("cameraWiFiRelay available: $available")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isActive) {
                        onConnectionChanged(available)
                    }
                },
                ConnectionErrorLogConsumer
            )

        cameraConnectionUtil.wiFiNameRelay
            .distinctUntilChanged()
            .applyIOToUIObservable()
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe(
                { name ->
                    Timber.d("WiFiName: %s", name)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isActive) {
                        // Below Q the camera counts as connected when the current Wi-Fi name
                        // matches its SSID.
                        onConnectionChanged(cameraConnectionUtil.isCameraSsid(name))
                    }
                },
                ConnectionErrorLogConsumer
            )
    }

    /**
     * Injection must happen before onAttach reads cameraConnectionUtil.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    /**
     * The preview is disposed before the spherical view is destroyed, so no frame reaches a
     * destroyed view.
     */
    override fun onDestroyView(view: View) {
        liveViewDisposable.disposeIfNeeded()
        sphericalView.onDestroy()
        super.onDestroyView(view)
    }

    /**
     * Pauses the preview while detached; it restarts only through onConnectionChanged or a failed
     * shot.
     */
    override fun onDetach(view: View) {
        liveViewDisposable.disposeIfNeeded()
        sphericalView.onPause()
        super.onDetach(view)
    }

    /**
     * When connected, the preview starts unless a live subscription already exists. When
     * disconnected, the preview stops, isActive is cleared so later events are ignored, and a
     * dialog opens.
     */
    private fun onConnectionChanged(connected: Boolean) {
        if (connected) {
            val disposable = liveViewDisposable
            if (disposable == null || disposable.isDisposed) {
                startLiveView()
            }
        } else {
            liveViewDisposable.disposeIfNeeded()
            isActive = false
            // activity as Context throws if the controller has no activity.
            AlertDialog.Builder(activity as Context).apply {
                setTitle(R.string.vt_camera_live_preview_disconnected_dialog_title)
                setMessage(R.string.vt_camera_live_preview_disconnected_dialog_message)
                setPositiveButton(
                    R.string.vt_camera_live_preview_disconnected_dialog_dismiss_button,
                    null
                )
                // The positive button has no listener, so it simply dismisses the dialog; this
                // listener then pops the screen for every kind of dismissal.
                setOnDismissListener { router.popCurrentController() }
                show()
            }
        }
    }

    /**
     * A null state hides the whole message block. Otherwise each text view shows only when the
     * state has a resource for it. For example, TAKE_PHOTO shows its title and loader and hides
     * the subtitle.
     */
    private fun showState(state: MessageState?) {
        if (state == null) {
            messageLayout.setShown(false)
        } else {
            messageLayout.setShown(true)
            // The elvis branch runs only when the resource id is null, because let returns
            // setText's Unit, which is never null.
            state.titleResId
                ?.let { resId ->
                    messageTitle.setShown(true)
                    messageTitle.setText(resId)
                }
                ?: messageTitle.setShown(false)
            state.subtitleResId
                ?.let { resId ->
                    messageSubtitle.setShown(true)
                    messageSubtitle.setText(resId)
                }
                ?: messageSubtitle.setShown(false)
            messageLoader.setShown(state.shouldShowLoader())
        }
    }

    /**
     * Each state pairs optional title and subtitle strings with whether the loading animation
     * shows.
     */
    enum class MessageState(
        @StringRes
        val titleResId: Int?,
        @StringRes
        val subtitleResId: Int?,
        private val showLoader: Boolean
    ) {
        WAITING(
            R.string.vt_camera_live_preview_message_waiting_title,
            R.string.vt_camera_live_preview_message_waiting_subtitle,
            false
        ),
        TAKE_PHOTO(R.string.vt_camera_live_preview_message_taking_photo, null, true),
        PROCESSING_PHOTO(R.string.vt_camera_live_preview_message_processing_photo, null, true),
        DONE(R.string.vt_camera_live_preview_message_done, null, false),
        ERROR(R.string.vt_camera_live_preview_message_error, null, false),
        NO_CONNECTION(R.string.vt_camera_live_preview_message_no_connection, null, false);

        fun shouldShowLoader() = showLoader
    }

    companion object {

        private const val MLS_NUMBER = "MLS_NUMBER"
    }
}
