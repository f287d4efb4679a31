/*
 * Records audio for one MLS number into a file and, after a successful stop, replaces the router
 * root with a playback screen for that number. On each attach it resolves the output file and
 * routes record-button clicks through a runtime permission request, so a click either toggles
 * recording or shows why it cannot. Toggling drives shared state: the recording flag, the
 * MediaRecorder held in a field, and a one-second timer subscription, with updateRecordButton
 * mirroring the flag. The recorder is released when the controller loses its context.
 */
package com.melrerex.media_uploader.ui.main.audio

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.getAudioFile
import com.jakewharton.rxbinding3.view.clicks
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.autoDispose
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.apache.commons.lang3.time.DurationFormatUtils
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AudioRecordingController(bundle: Bundle) : BaseController(bundle) {
    /**
     * The !! throws if the bundle lacks the key; the secondary constructor always puts it there.
     */
    private val mlsNumber = args.getString(ARG_MLS_NUMBER)!!
    private val recordButton by bindView<TextView>(R.id.record_button)
    private val recordingTimeText by bindView<TextView>(R.id.recording_time_text)
    /**
     * Null until the first recording; prepareRecorder replaces it each time and
     * onContextUnavailable releases it.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * True from a successful start until stop; it picks the branch in toggleRecording and the
     * button's look.
     */
    private var recording = false
    /**
     * Kept so resetRecordingState can stop the counter before the controller scope ends.
     */
    private var timerDisposable: Disposable? = null

    @Inject lateinit var repository: HarRepository

    constructor(mlsNumber: String) : this(
        bundleOf(
            ARG_MLS_NUMBER to mlsNumber
        )
    )

    init {
        Timber.d("MLS: %s", mlsNumber)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.audio_recording_controller, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Set on every attach, before any click can reach prepareRecorder, which hands this path
        // to setOutputFile.
        outputFile = applicationContext!!.getAudioFile(mlsNumber)

        // External storage write access is requested only below Android 10 (Q); from Q on the
        // microphone alone is asked for.
        val requestedPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // Each click asks RxPermissions for all listed permissions and gets one combined result,
        // which is granted only when every permission is granted; autoDispose ends the
        // subscription with the controller scope.
        recordButton.clicks()
            .compose(
                RxPermissions(activity!! as FragmentActivity)
                    .ensureEachCombined(*requestedPermissions)
            )
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe(
                {
                    // Both branches differ only in which rationale and denial strings
                    // they show.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (it.granted) {
                            toggleRecording()
                        } else {
                            // The rationale flag is false once the user has refused permanently,
                            // so that case only gets a toast.
                            if (it.shouldShowRequestPermissionRationale) {
                                AlertDialog.Builder(activity!!)
                                    .setMessage(
                                        R.string.audio_recording_permissions_rationale_dialog_message_q
                                    )
                                    .setPositiveButton(
                                        R.string.audio_recording_permissions_rationale_dialog_dismiss_button,
                                        null
                                    )
                                    .setCancelable(false)
                                    .show()
                            } else {
                                Toast.makeText(
                                    applicationContext,
                                    R.string.audio_recording_permissions_denied_q,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        if (it.granted) {
                            toggleRecording()
                        } else {
                            if (it.shouldShowRequestPermissionRationale) {
                                AlertDialog.Builder(activity!!)
                                    .setMessage(
                                        R.string.audio_recording_permissions_rationale_dialog_message_pre_q
                                    )
                                    .setPositiveButton(
                                        R.string.audio_recording_permissions_rationale_dialog_dismiss_button,
                                        null
                                    )
                                    .setCancelable(false)
                                    .show()
                            } else {
                                Toast.makeText(
                                    applicationContext,
                                    R.string.audio_recording_permissions_denied_pre_q,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                },
                {
                    // Errors reaching the subscriber, including exceptions thrown inside the
                    // success handler such as a failing prepare() or start(), are logged and shown
                    // as a short failure toast.
                    Timber.e(it)
                    Toast.makeText(
                        applicationContext,
                        R.string.audio_recording_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )

        // Brings the button in line with the current flag on every attach.
        updateRecordButton()
    }

    /**
     * From here the injected repository can be used.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onContextUnavailable() {
        // Clearing the field as well keeps prepareRecorder from resetting a recorder that is
        // already released.
        recorder?.release()
        recorder = null
    }

    private fun startTimer() {
        recording = true
        updateRecordButton()
        // The interval emits 0 at once and then one more per second, on a background scheduler, so
        // observeOn is needed before touching the TextView. Each count is turned into milliseconds
        // and formatted: 75 gives 75000 ms and "01:15". With no hours field in the pattern,
        // minutes go past 59, so 3725 gives "62:05".
        timerDisposable = Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe { time ->
                recordingTimeText.text = DurationFormatUtils.formatDuration(TimeUnit.SECONDS.toMillis(time), "mm:ss")
            }
    }

    private fun stopTimer() {
        resetRecordingState()

        // setRoot replaces the whole back stack, so Back from playback does not return to this
        // recorder.
        val playbackTransaction = RouterTransaction.with(AudioPlaybackController(mlsNumber, true))
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())
        router.setRoot(playbackTransaction)
    }

    /**
     * Shared by the normal stop and the failed-stop path: clears the flag, restyles the button,
     * stops the counter and blanks the time text.
     */
    private fun resetRecordingState() {
        recording = false
        updateRecordButton()
        timerDisposable?.disposeIfNeeded()
        recordingTimeText.text = null
    }

    private fun prepareRecorder() {
        // After the first time we need to reset the MediaRecorder before using it again.
        recorder?.apply {
            // Releasing the old instance before replacing the field avoids leaking its native
            // resources.
            reset()
            release()
        }

        // MediaRecorder requires this order: source, then format, then encoder, then output file,
        // then prepare(). Out of order it throws IllegalStateException. The field holds the new
        // recorder before any of these can throw, so it is released next time or with the context.
        recorder = MediaRecorder()
        recorder!!.apply {
            setAudioSource(MediaRecorder.AudioSource.DEFAULT)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(outputFile?.path)
            prepare()
        }
    }

    /**
     * On start, if prepare() or start() throws, startTimer never runs, so the flag stays false and
     * the exception goes to the click subscriber's error handler.
     */
    private fun toggleRecording() {
        if (!recording) {
            Timber.d("start recording")
            prepareRecorder()
            recorder?.start()
            startTimer()
        } else {
            Timber.d("stop recording")
            // MediaRecorder.stop() throws a RuntimeException if no audio data was captured, for
            // example when stopped right after starting. Then there is no clip: the screen goes
            // back to its start state and says that recording failed.
            try {
                recorder?.stop()
            } catch (e: RuntimeException) {
                Timber.e(e)
                resetRecordingState()
                Toast.makeText(applicationContext, R.string.audio_recording_failed, Toast.LENGTH_SHORT).show()
                // Returning here skips stopTimer, so no playback screen opens for a clip that was
                // not captured.
                return
            }
            stopTimer()
        }
        updateRecordButton()
    }

    /**
     * Red-pink with the stop label while recording, azure with the start label otherwise.
     */
    private fun updateRecordButton() {
        if (recording) {
            recordButton.setBackgroundResource(R.drawable.bg_circle_red_pink)
            recordButton.setText(R.string.audio_recording_stop_recording_button)
        } else {
            recordButton.setBackgroundResource(R.drawable.bg_circle_azure)
            recordButton.setText(R.string.audio_recording_start_recording_button)
        }
    }

    companion object {
        /**
         * Bundle key written by the secondary constructor and read into mlsNumber.
         */
        private const val ARG_MLS_NUMBER = "MLS_NUMBER"
    }
}
