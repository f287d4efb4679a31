/*
 * Plays one audio recording for a listing, either a new recording that already sits in a local
 * file or a stored one that is first downloaded into that file. onAttach obtains the file
 * (downloading it when needed), preparePlayer builds a MediaPlayer and feeds the waveform, and
 * from then on the play button, waveform scrubbing and a periodic timer keep the player position,
 * playbackProgress and the waveform in step. playbackProgress, playbackDuration and playing
 * outlive view and context loss, so a rebuilt player resumes where the old one stood. Save uploads
 * a new recording and finishes the activity; delete or reject removes the recording and replaces
 * this screen with the recording screen.
 */
package com.melrerex.media_uploader.ui.main.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.getAudioFile
import com.melrerex.media_uploader.util.setShown
import com.uber.autodispose.AutoDispose
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import rm.com.audiowave.AudioWaveView
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AudioPlaybackController : BaseController {

    @Inject
    lateinit var dataManager: HarRepository

    @Inject
    lateinit var audioDataManager: MediaRepository

    /**
     * Read from the arguments with !!, so a Bundle without MLS_NUMBER_KEY makes construction
     * throw.
     */
    private val mlsNumber: String
    /**
     * A var because a successful upload turns it off, which hides Save, relabels the delete button
     * and makes Back fall through to the default handling.
     */
    private var isNewRecording: Boolean
    /**
     * Null until the first onAttach resolves it through getAudioFile; preparePlayer and the upload
     * dereference it with !!.
     */
    private var recordingFile: File? = null

    /**
     * Null before the file is ready, after onContextUnavailable releases it, or when
     * MediaPlayer.create fails, which is why every use goes through ?.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Set before the request is issued, so the file is fetched once per controller instance, and
     * again only when the view went away before the download ended.
     */
    private var downloadStarted = false
    /**
     * Non-null while the download runs; the success path clears it, which onAttach reads as "file
     * is ready".
     */
    private var downloadDisposable: Disposable? = null
    private var progressDisposable: Disposable? = null

    /**
     * Kept as a fraction so it can be combined with a duration learned later and rescaled to the
     * waveform's 0–100 range.
     */
    private var playbackProgress = 0f // 0.0 - 1.0
    /**
     * Milliseconds, as reported by MediaPlayer.duration; zero until the player reports it.
     */
    private var playbackDuration = 0
    private var playing = false

    private val waveFormView: AudioWaveView by bindView(R.id.wave_form_view)
    private val waveFormProgressBar: View by bindView(R.id.wave_form_progress_bar)
    private val playButton: ImageView by bindView(R.id.play)
    private val progressBarLayout: LinearLayout by bindView(R.id.progress_bar_layout)
    private val saveButton: TextView by bindView(R.id.save_button)
    private val deleteButton: TextView by bindView(R.id.delete_button)

    /**
     * For example, 30000 ms at progress 0.25 gives a seek target of 7500 ms.
     */
    private val seekPosition
        get() = (playbackDuration * playbackProgress).toInt()

    constructor(
        mlsNumber: String,
        isNewRecording: Boolean
    ) : this(
        bundleOf(
            MLS_NUMBER_KEY to mlsNumber,
            IS_NEW_RECORDING_KEY to isNewRecording
        )
    )

    /**
     * Conductor recreates controllers through this Bundle constructor, so every value the screen
     * needs must come from the arguments.
     */
    constructor(args: Bundle) : super(args) {
        mlsNumber = args.getString(MLS_NUMBER_KEY)!!
        isNewRecording = args.getBoolean(IS_NEW_RECORDING_KEY, false)
        Timber.d("MLS: %s, isNewRecording: %s", mlsNumber, isNewRecording)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.audio_playback_controller, container, false)

    override fun onViewCreated(view: View) {
        // Show progress bar while loading file
        setLoading(true)

        playButton.setOnClickListener {
            // Start is deferred to the seek-complete callback, so playback begins at the chosen
            // spot; the listener removes itself so later seeks do not restart playback.
            if (!playing) {
                mediaPlayer?.apply {
                    // Start playback once the seek has completed
                    setOnSeekCompleteListener { player ->
                        player.setOnSeekCompleteListener(null)
                        player.start()
                    }
                    // The completion listener seeks to the end, so a finished recording matches
                    // here and the next press plays from the start.
                    if (currentPosition >= duration) {
                        seekTo(0) // playback had completed
                    } else {
                        // The waveform reports 0–100; at 40 on a 20000 ms recording this seeks to
                        // 8000 ms.
                        seekTo(((waveFormView.progress / 100f) * duration).toInt())
                    }
                }
                // Marks the state as playing and starts polling right away, before the seek has
                // finished and the player has started.
                startProgressUpdates()
            } else {
                mediaPlayer?.pause()
                pausePlayback()
            }
        }

        // Handle manual scrubbing
        waveFormView.apply {
            // Pausing while the user drags keeps the player from advancing under the finger;
            // playing stays true so onStopTracking knows to resume.
            onStartTracking = {
                if (playing) {
                    mediaPlayer?.pause()
                }
            }
            onStopTracking = {
                if (playing) {
                    mediaPlayer?.start()
                }
            }
            // Only user drags update playbackProgress and seek; changes pushed by the progress
            // timer just move the bar, so the player is not sent back to a point it has already
            // passed.
            onProgressChanged = { progress, fromUser ->
                val progressFraction = progress / 100f
                if (fromUser) {
                    playbackProgress = progressFraction
                    mediaPlayer?.seekTo(seekPosition)
                }
                waveFormProgressBar.scaleX = progressFraction
            }
            // Restores the saved position when the view is recreated; clamping keeps the value
            // within 0–100.
            progress = (playbackProgress * 100).coerceIn(0f, 100f)
        }

        waveFormProgressBar.scaleX = playbackProgress

        saveButton.setShown(isNewRecording)
        saveButton.setOnClickListener {
            uploadAudioTour()
        }

        deleteButton.apply {
            text = if (isNewRecording) {
                getStringOrEmpty(R.string.audio_playing_reject_button)
            } else {
                getStringOrEmpty(R.string.audio_playing_delete_button)
            }
            setOnClickListener {
                showDeleteDialog()
            }
        }
    }

    private fun preparePlayer() {
        mediaPlayer = MediaPlayer.create(
            applicationContext,
            Uri.fromFile(recordingFile)
        )?.apply {
            // PlayerErrorListener reports errors as handled, so a player error does not go on to
            // fire the completion listener below.
            setOnErrorListener(PlayerErrorListener)
        }
        // Seeks to the saved position, and for a stored recording presses play automatically
        // unless playback is already on.
        mediaPlayer?.setOnPreparedListener { prepared ->
            playbackDuration = prepared.duration
            Timber.d("playbackDuration: %s", playbackDuration)
            prepared.seekTo(seekPosition)
            if (!isNewRecording && !playing) {
                playButton.performClick()
            }
        }
        // Parks the player at its duration and shows full progress, so the play button takes the
        // restart branch next time.
        mediaPlayer?.setOnCompletionListener { mediaPlayer ->
            mediaPlayer.seekTo(mediaPlayer.duration)
            playbackProgress = 1f
            waveFormView.progress = 100f
            pausePlayback()
        }
        // Reads the whole file into memory to draw the waveform.
        waveFormView.setRawData(recordingFile!!.readBytes())
        // playing is still true here only when the player was rebuilt during playback; clearing it
        // first makes the click take the start branch.
        if (playing) {
            // Resume playback that was active before the player was recreated
            playing = false
            playButton.performClick()
        }
        updatePlayButtonIcon()
        setLoading(false)
    }

    private fun startProgressUpdates() {
        playing = true
        Timber.d("playing")
        updatePlayButtonIcon()
        progressDisposable?.disposeIfNeeded()
        // Emits immediately and then every UPDATE_DELAY ms on the main thread, and is disposed
        // when the view is destroyed.
        progressDisposable = Observable.interval(0, UPDATE_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(
                AutoDispose.autoDisposable<Long>(
                    ControllerScopeProvider.from(this, ControllerEvent.DESTROY_VIEW)
                )
            )
            .subscribe {
                // For example, 4500 ms into an 18000 ms recording gives 0.25, shown as 25 on the
                // waveform; a missing player skips the tick.
                playbackProgress = (mediaPlayer?.currentPosition ?: return@subscribe).toFloat() / playbackDuration
                waveFormView.progress = (playbackProgress * 100).coerceIn(0f, 100f)
            }
    }

    private fun pausePlayback() {
        playing = false
        Timber.d("pausing")
        updatePlayButtonIcon()
        progressDisposable?.disposeIfNeeded()
    }

    private fun uploadAudioTour() {
        // For example, 45250 ms becomes 45.25 seconds.
        val audioLength = playbackDuration / 1000f // playbackDuration is in millis
        audioDataManager.uploadAudio(mlsNumber, recordingFile!!, audioLength)
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity)
            .`as`(
                AutoDispose.autoDisposable<Any>(
                    ControllerScopeProvider.from(this, ControllerEvent.DESTROY_VIEW)
                )
            )
            .subscribe({
                // The local state is switched to that of a stored recording before the activity
                // closes.
                isNewRecording = false
                saveButton.setShown(false)
                deleteButton.text = getStringOrEmpty(R.string.audio_playing_delete_button)
                activity?.finish()
            }, { error ->
                Timber.e(error, "Uploading audio tour failed.")
                Toast.makeText(
                    activity,
                    R.string.audio_recording_upload_failed,
                    Toast.LENGTH_LONG
                ).show()
            })
    }

    private fun navigateToNextScreen() {
        val audioEntry =
            RouterTransaction.with(AudioRecordingController(mlsNumber))
        audioEntry.pushChangeHandler(AudioChangeHandler())
        audioEntry.popChangeHandler(AudioChangeHandler())
        // Replaces this screen: its file is gone, so Back must not return to it.
        router.replaceTopController(audioEntry)
    }

    /**
     * Derives the icon from playing alone, so it must be called after every change to that flag.
     */
    private fun updatePlayButtonIcon() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_circle_filled_white)
        } else {
            playButton.setImageResource(R.drawable.ic_play_circle_filled_white)
        }
    }

    /**
     * Shows either the spinner layout or the player widgets, never both.
     */
    private fun setLoading(isLoading: Boolean) {
        waveFormView.setShown(!isLoading)
        waveFormProgressBar.setShown(!isLoading)
        playButton.setShown(!isLoading)
        progressBarLayout.setShown(isLoading)
    }

    private fun showDeleteDialog() {
        // activity!! throws if the controller is not attached when the button is pressed.
        AlertDialog.Builder(activity!!)
            .apply {
                setTitle(R.string.audio_playing_delete_dialog_title)
                setMessage(R.string.audio_playing_delete_dialog_message)
                setNegativeButton(R.string.audio_playing_delete_dialog_cancel_button, null)
                setPositiveButton(R.string.audio_playing_delete_dialog_delete_button) { _, _ ->
                    if (isNewRecording) {
                        recordingFile?.delete()
                        navigateToNextScreen()
                    } else {
                        audioDataManager.deleteAudio(mlsNumber)
                            .applyIOToUICompletable()
                            .applyLoaderDialogCompletable(activity)
                            .`as`(
                                AutoDispose.autoDisposable<Any>(
                                    ControllerScopeProvider.from(
                                        this@AudioPlaybackController,
                                        ControllerEvent.DESTROY_VIEW
                                    )
                                )
                            )
                            .subscribe({
                                navigateToNextScreen()
                            }, { error ->
                                Timber.e(error, "Deleting audio tour failed.")
                                Toast.makeText(
                                    activity,
                                    R.string.audio_playing_delete_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                    }
                }
            }.show()
    }

    override fun handleBack(): Boolean {
        // For an unsaved recording, Back is consumed and a dialog asks first; confirming deletes
        // the local file and closes the activity.
        return if (isNewRecording) {
            AlertDialog.Builder(activity!!)
                .apply {
                    setTitle(R.string.audio_playing_back_dialog_title)
                    setMessage(R.string.audio_playing_back_dialog_message)
                    setNegativeButton(R.string.audio_playing_back_dialog_cancel_button, null)
                    setPositiveButton(R.string.audio_playing_back_dialog_delete_button) { _, _ ->
                        recordingFile?.delete()
                        activity?.finish()
                    }
                }.show()
            true
        } else {
            super.handleBack()
        }
    }

    /**
     * Injection happens here so that dataManager and audioDataManager are set before onAttach uses
     * them.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        if (downloadStarted) {
            // The player was released when the context went away, so build it again; a player
            // still held is kept, and until the download has brought the file there is none to
            // build it from.
            if (mediaPlayer == null && downloadDisposable == null) preparePlayer()
        } else {
            // Set before the request is built so that repeated attaches do not start a second
            // download.
            downloadStarted = true
            recordingFile = applicationContext!!.getAudioFile(mlsNumber)

            if (isNewRecording) {
                preparePlayer()
            } else {
                // Takes the first listing details emitted; a listing without an audio URL throws
                // inside the mapper, which reaches the error handler.
                downloadDisposable = dataManager.observeListingDetails(mlsNumber)
                    .firstOrError()
                    .flatMapCompletable { property ->
                        val url = property.audio?.url!!
                        audioDataManager.downloadFile(url, recordingFile!!)
                    }
                    .applyIOToUICompletable()
                    .subscribe({
                        // Cleared before preparePlayer, so a later onAttach sees the file as
                        // present and may rebuild the player from it.
                        downloadDisposable = null
                        preparePlayer()
                    }, { error ->
                        Timber.e(error, "Error downloading audio file.")
                        Toast.makeText(
                            applicationContext,
                            R.string.audio_playing_downloading_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    })
            }
        }
    }

    /**
     * Releasing here frees the player whenever the context goes away; onAttach builds a new one
     * from the same file.
     */
    override fun onContextUnavailable() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun disposeSubscriptions() {
        // Must be checked before disposing: a download cut short resets downloadStarted so the
        // next attach fetches the file again.
        if (downloadDisposable?.isDisposed == false) downloadStarted = false
        downloadDisposable?.disposeIfNeeded()
        progressDisposable?.disposeIfNeeded()
        super.disposeSubscriptions()
    }

    companion object {
        /**
         * 100 ms gives about ten progress updates per second.
         */
        private const val UPDATE_DELAY = 100L
        private const val MLS_NUMBER_KEY = "MLS_NUMBER"
        private const val IS_NEW_RECORDING_KEY = "IS_NEW_RECORDING"
    }

}
