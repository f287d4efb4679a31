/*
 * Records one video of at most 120 seconds into a content URI obtained from MediaStorage for the
 * MLS number in the launch intent, and returns that URI to the caller with RESULT_OK. onCreate
 * wires the record button, a camera listener, a video size choice and a permission request, and
 * binds the camera to the activity lifecycle only after all permissions are granted. Tapping
 * record calls toggleRecording, whose camera callbacks start and stop two Rx timers that drive the
 * countdown bar and keep the button disabled at the start of a take. Until recording starts, a
 * device-orientation listener fades between the record controls in landscape and a rotated
 * orientation notice otherwise. Cached visibility and rotation fields let the animation helpers
 * skip sensor events that ask for the state already shown.
 */
package com.melrerex.media_uploader.ui.main.video

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
import android.hardware.SensorManager.SENSOR_DELAY_NORMAL
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.Q
import android.os.Bundle
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener

import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.storage.MediaStorage
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.jakewharton.rxbinding3.view.clicks
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.SizeSelectors
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.android.lifecycle.scope
import com.uber.autodispose.autoDispose

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit.SECONDS

import javax.inject.Inject

import kotterknife.bindView

import org.apache.commons.lang3.time.DurationFormatUtils

import timber.log.Timber

@SuppressLint("ClickableViewAccessibility")
class VideoRecordingActivity : BaseActivity() {

    /**
     * Callers build the launch intent here; onCreate reads the same MLS_NUMBER extra with a
     * non-null assertion, so an intent without it makes the activity throw on creation.
     */
    companion object launcher {
        private const val MLS_NUMBER = "MLS_NUMBER"

        fun createIntent(context: Context, mlsNumber: String): Intent {
            return Intent(context, VideoRecordingActivity::class.java).putExtra(MLS_NUMBER, mlsNumber)
        }
    }

    @Inject
    internal lateinit var repository: HarRepository

    private val cameraView: CameraView by bindView(R.id.camera_view)
    private val recordControls: ConstraintLayout by bindView(R.id.record_controls)
    private val recordButton: TextView by bindView(R.id.record_button)
    private val seekBar by bindView<SeekBar>(R.id.seek_bar)
    private val timeLeftText: TextView by bindView(R.id.recording_time_text)
    private val orientationNoticeLayout: FrameLayout by bindView(R.id.orientation_notice_layout)
    private val orientationNotice: LinearLayout by bindView(R.id.orientation_notice)

    /**
     * Both subscriptions are created in startRecordingTimer and disposed in stopRecordingTimer;
     * autoDispose also ends them with the activity scope.
     */
    private var countdownSubscription: Disposable? = null
    private var timerSubscription: Disposable? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * Seconds left in the take; starts at the same 120 used as the maximum length in
     * toggleRecording and as the divisor in updateTimeLeftUi, and onVideoTaken finishes the
     * activity, so one instance records a single take.
     */
    private var remainingSeconds = 120
    private lateinit var mlsNumber: String
    /**
     * Set by toggleRecording just before takeVideo and read with a non-null assertion in
     * onVideoTaken and for the result intent.
     */
    private var outputUri: Uri? = null
    /**
     * Last visibility and rotation requested for the controls and the notice; the animate and
     * rotate helpers compare against these to ignore repeated sensor readings.
     */
    private var recordControlsVisibility = View.VISIBLE
    private var recordControlsRotation = 0.0f
    private var orientationNoticeVisibility = View.GONE
    private var orientationNoticeRotation = 0.0f

    /**
     * While recording, back stops the take through the same click path as the button instead of
     * leaving; the activity then finishes from onVideoTaken with the result.
     */
    override fun onBackPressed() {
        if (cameraView.isTakingVideo) {
            recordButton.callOnClick()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component.inject(this)
        setContentView(R.layout.video_recording_activity)

        // Keeps the display from turning off during a take of up to two minutes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mlsNumber = intent.getStringExtra(MLS_NUMBER)!!
        if (SDK_INT >= O) {
            window.attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS
        } else {
            window.attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE
        }

        // Clicks are disposed with the activity scope; toggleRecording decides from the camera
        // state whether to start or stop.
        recordButton.clicks()
            .autoDispose(scope())
            .subscribe { toggleRecording() }
        // Returning true consumes every touch, so the seek bar only displays elapsed time and
        // can't be dragged.
        seekBar.setOnTouchListener { _, _ -> true }
        // Before recording, these show the idle button and the full time, 02:00 with an empty bar.
        updateRecordButton()
        updateTimeLeftUi()

        cameraView.addCameraListener(object : CameraListener() {
            override fun onCameraError(exception: CameraException) {
                Timber.e(exception)
                // Recoverable camera errors are only logged; unrecoverable ones end the activity
                // without a result.
                if (!exception.isUnrecoverable) return
                Toast.makeText(this@VideoRecordingActivity, R.string.video_recording_camera_failed, LENGTH_LONG).show()
                finish()
            }

            override fun onOrientationChanged(rotation: Int) {
                // During a take the controls keep the rotation they had when recording started.
                if (cameraView.isTakingVideo) return
                rotateRecordControls(rotation.toFloat())
            }

            override fun onVideoRecordingEnd() {
                // The end and start callbacks bracket the timers, so the countdown follows the
                // camera's actual recording state rather than the button tap.
                stopRecordingTimer()
            }

            override fun onVideoRecordingStart() {
                startRecordingTimer()
            }

            override fun onVideoTaken(result: VideoResult) {
                // outputUri was set by the toggleRecording call that started this take.
                MediaStorage.finalizeVideo(this@VideoRecordingActivity, outputUri!!)
                setResult(RESULT_OK, Intent().setData(outputUri))
                finish()
            }
        })

        // Forwards the camera library's log output to Timber at the matching level; any other
        // level is dropped.
        CameraLogger.registerLogger { level, tag, message, throwable ->
            when (level) {
                CameraLogger.LEVEL_VERBOSE -> Timber.v(throwable, "($tag) $message")
                CameraLogger.LEVEL_INFO -> Timber.i(throwable, "($tag) $message")
                CameraLogger.LEVEL_WARNING -> Timber.w(throwable, "($tag) $message")
                CameraLogger.LEVEL_ERROR -> Timber.e(throwable, "($tag) $message")
            }
        }

        // Prefer 16:9 at 1280x720 or more, then any 16:9 size, then the biggest size available.
        val width = SizeSelectors.minWidth(1280)
        val height = SizeSelectors.minHeight(720)
        val minResolutionSelector = SizeSelectors.and(width, height)
        // A tolerance of 0 accepts only sizes whose ratio is exactly 16:9.
        val aspectRatioSelector = SizeSelectors.aspectRatio(AspectRatio.of(16, 9), 0f)
        // or uses the first selector that returns any size, so biggest() only decides when the
        // camera offers no exact 16:9 size.
        val sizeSelector = SizeSelectors.or(
            SizeSelectors.and(aspectRatioSelector, minResolutionSelector),
            aspectRatioSelector,
            SizeSelectors.biggest()
        )
        cameraView.setVideoSize(sizeSelector)

        // From Android Q on, WRITE_EXTERNAL_STORAGE is left out of the request, so only camera and
        // microphone must be granted.
        val requestedPermissions = if (SDK_INT >= Q) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        // requestEachCombined reports one combined result: granted only when every permission is
        // granted, rationale when a denied one may still be asked again, otherwise a permanent
        // denial.
        RxPermissions(this)
            .requestEachCombined(*requestedPermissions)
            .autoDispose(scope())
            .subscribe(
                { permission ->
                    when {
                        permission.granted -> {
                            // The camera opens only once permissions are granted, and from then on
                            // follows the activity lifecycle.
                            cameraView.setLifecycleOwner(this)
                        }
                        permission.shouldShowRequestPermissionRationale -> {
                            val dialogMessage = if (SDK_INT >= Q) {
                                R.string.video_recording_permissions_rationale_dialog_message_q
                            } else {
                                R.string.video_recording_permissions_rationale_dialog_message_pre_q
                            }
                            // The dialog can't be cancelled, and its dismissal, including through
                            // the button, finishes the activity; the permissions are not requested
                            // again.
                            AlertDialog.Builder(this)
                                .setMessage(dialogMessage)
                                .setPositiveButton(
                                    R.string.video_recording_permissions_rationale_dialog_dismiss_button,
                                    null
                                )
                                .setOnDismissListener { finish() }
                                .setCancelable(false)
                                .show()
                        }
                        else -> {
                            val message = if (SDK_INT >= Q) {
                                R.string.video_recording_permissions_denied_q
                            } else {
                                R.string.video_recording_permissions_denied_pre_q
                            }
                            Toast.makeText(this, message, LENGTH_LONG).show()
                            finish()
                        }
                    }
                },
                { error ->
                    Timber.e(error)
                    Toast.makeText(this, R.string.video_recording_permissions_request_failed, LENGTH_LONG).show()
                    finish()
                }
            )

        // Show the record controls in landscape and the orientation notice otherwise, rotating the notice with
        // the device.
        orientationListener = object : OrientationEventListener(this, SENSOR_DELAY_NORMAL) {
            // orientation is in degrees from 0 to 359, or ORIENTATION_UNKNOWN when the device lies
            // flat; unknown readings leave the UI as it is.
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Only 60 to 120 and 240 to 300 count as landscape; every other angle, including
                // in-between ones such as 45, shows the notice and hides the controls.
                if (orientation in 60..120 || orientation in 240..300) {
                    animateOrientationNotice(View.GONE)
                    animateRecordControls(View.VISIBLE)
                } else {
                    animateOrientationNotice(View.VISIBLE)
                    animateRecordControls(View.GONE)
                }
                val displayRotation = when (windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
                // When the display itself sits at 270, the notice turns another 180 degrees.
                // Example: orientation 10 rotates the notice to 270 with display rotation 0 or 90,
                // and to 90 with display rotation 270; angles outside the listed ranges keep the
                // previous notice rotation.
                val extraRotation = if (displayRotation == 270) 180 else 0
                when (orientation) {
                    in 0..30, in 330..360 -> rotateOrientationNotice(270.0f - extraRotation)
                    in 150..210 -> rotateOrientationNotice(90.0f - extraRotation)
                }
            }
        }
        // Listening stops when recording starts or in onDestroy.
        orientationListener?.enable()
    }

    override fun onDestroy() {
        super.onDestroy()
        orientationListener?.disable()
    }

    /**
     * Starts a take or stops the running one; stopping leads to onVideoRecordingEnd and later
     * onVideoTaken.
     */
    private fun toggleRecording() {
        if (cameraView.isTakingVideo) {
            cameraView.stopVideo()
        } else {
            try {
                // Disabled before starting so repeated taps can't start a second take; the
                // countdown in startRecordingTimer enables it again.
                recordButton.isEnabled = false
                outputUri = MediaStorage.createVideoUri(this, mlsNumber)

                // Any failure here, including a null descriptor hitting the non-null assertion, is
                // caught below, shown as a toast and ends the activity.
                val parcelFileDescriptor = contentResolver.openFileDescriptor(outputUri!!, "w")!!
                // 120 seconds gives 120000 ms, passed to takeVideo as the maximum length, matching
                // the initial remainingSeconds.
                val maxDuration = SECONDS.toMillis(120).toInt()
                cameraView.takeVideo(parcelFileDescriptor.fileDescriptor, maxDuration)
            } catch (e: Exception) {
                Timber.d(e, "Creating output file failed.")
                Toast.makeText(this, R.string.video_recording_output_file_failed, LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun startRecordingTimer() {
        // Locks the screen orientation and stops the orientation listener so neither the layout
        // nor the controls change mid-take; updateRecordButton now sees isTakingVideo and shows
        // the stop state.
        requestedOrientation = SCREEN_ORIENTATION_LOCKED
        orientationListener?.disable()
        updateRecordButton()

        // Keep the record button disabled until three one-second ticks have passed.
        countdownSubscription = Observable.interval(0, 1, SECONDS)
            .take(3)
            .observeOn(mainThread())
            .autoDispose(scope())
            .subscribe({}, Timber::e) {
                recordButton.isEnabled = true
            }

        // The first tick fires at once, so 120 becomes 119 immediately and reaches 0 at about 119
        // seconds; after that the filter drops further ticks while the interval runs until
        // disposed.
        timerSubscription = Observable.interval(0, 1, SECONDS)
            .filter { remainingSeconds > 0 } // Stop counting down once no time is left.
            .observeOn(mainThread())
            .autoDispose(scope())
            .subscribe {
                remainingSeconds -= 1
                updateTimeLeftUi()
            }
    }

    /**
     * Runs when recording ends: cancels a pending countdown so the button isn't re-enabled, and
     * keeps the button disabled while onVideoTaken finalizes the video and finishes the activity.
     */
    private fun stopRecordingTimer() {
        countdownSubscription.disposeIfNeeded()
        recordButton.isEnabled = false
        timerSubscription.disposeIfNeeded()
    }

    /**
     * Each sensor event only starts an animation when the requested visibility differs from the
     * last one.
     */
    private fun animateRecordControls(newVisibility: Int) {
        if (newVisibility == recordControlsVisibility) return
        recordControlsVisibility = newVisibility

        recordControls.clearAnimation()
        animateViewVisibility(recordControls, newVisibility)
    }

    private fun animateOrientationNotice(newVisibility: Int) {
        if (newVisibility == orientationNoticeVisibility) return
        orientationNoticeVisibility = newVisibility

        orientationNoticeLayout.clearAnimation()
        animateViewVisibility(orientationNoticeLayout, newVisibility)
    }

    /**
     * Fades alpha to 1 or 0 over ANIMATION_DURATION; VISIBLE is applied at the start so the
     * fade-in can be seen, and GONE only at the end so the fade-out plays before the view leaves
     * the layout.
     */
    private fun animateViewVisibility(view: View, newVisibility: Int) {
        ViewCompat.animate(view)
            .alpha(if (newVisibility == View.VISIBLE) 1f else 0f)
            .setDuration(ANIMATION_DURATION)
            .setListener(object : ViewPropertyAnimatorListener {
                override fun onAnimationCancel(view: View?) {}
                override fun onAnimationEnd(view: View?) {
                    if (newVisibility == View.GONE) view?.visibility = View.GONE
                }

                override fun onAnimationStart(view: View?) {
                    if (newVisibility == View.VISIBLE) view?.visibility = View.VISIBLE
                }
            })
            .start()
    }

    private fun rotateOrientationNotice(newRotation: Float) {
        if (newRotation == orientationNoticeRotation) return
        orientationNoticeRotation = newRotation
        orientationNotice.rotation = newRotation
    }

    /**
     * Reads the camera's recording state: red-pink with the stop label while taking video, azure
     * with the record label otherwise.
     */
    private fun updateRecordButton() {
        val drawableRes = if (cameraView.isTakingVideo) {
            R.drawable.bg_circle_red_pink
        } else {
            R.drawable.bg_circle_azure
        }
        recordButton.background = ContextCompat.getDrawable(this, drawableRes)

        val text = if (cameraView.isTakingVideo) {
            R.string.video_recording_stop_button
        } else {
            R.string.video_recording_record_button
        }
        recordButton.text = getString(text)
    }

    /**
     * Camera rotations of 90 and 270 are ignored, so the controls only switch between 0 and 180.
     */
    private fun rotateRecordControls(newRotation: Float) {
        if (newRotation == 90f || newRotation == 270f) {
            return
        }

        if (newRotation == recordControlsRotation) return
        recordControlsRotation = newRotation
        recordControls.rotation = newRotation

        // Keep the record controls on the physical bottom of the device when it is upside down.
        val layoutParams = recordControls.layoutParams as FrameLayout.LayoutParams
        val upsideDown = (newRotation == 180f)
        if (upsideDown) {
            layoutParams.gravity = Gravity.TOP
        } else {
            layoutParams.gravity = Gravity.BOTTOM
        }
        // requestLayout makes the changed gravity take effect on screen.
        recordControls.invalidate()
        recordControls.requestLayout()
    }

    /**
     * Converts remaining seconds into elapsed progress from 0 to 100. Example: 30 seconds left
     * gives 25 percent remaining, progress 75, text 00:30 and the red-pink style; 31 seconds gives
     * about 25.8 percent, progress 74 and the white style.
     */
    private fun updateTimeLeftUi() {
        val progressPercent = (remainingSeconds / 120f) * 100f
        seekBar.progress = (100f - progressPercent).toInt()
        val text = DurationFormatUtils.formatDuration(SECONDS.toMillis(remainingSeconds.toLong()), "mm:ss")
        timeLeftText.text = getString(R.string.video_recording_time_left_label, text)

        if (progressPercent <= 25) {
            val drawable = ContextCompat.getDrawable(this, R.drawable.record_seek_bar_background_red_pink)
            seekBar.progressDrawable = drawable
            val thumb = ContextCompat.getDrawable(this, R.drawable.record_seek_bar_thumb_red_pink)
            seekBar.thumb = thumb

            val textColor = ContextCompat.getColor(this, R.color.red_pink)
            timeLeftText.setTextColor(textColor)
        } else {
            val drawable = ContextCompat.getDrawable(this, R.drawable.record_seek_bar_background_white)
            seekBar.progressDrawable = drawable
            val thumb = ContextCompat.getDrawable(this, R.drawable.record_seek_bar_thumb_white)
            seekBar.thumb = thumb

            val textColor = ContextCompat.getColor(this, R.color.white)
            timeLeftText.setTextColor(textColor)
        }
    }
}

/**
 * Fade length in milliseconds for animateViewVisibility.
 */
private const val ANIMATION_DURATION = 300L
