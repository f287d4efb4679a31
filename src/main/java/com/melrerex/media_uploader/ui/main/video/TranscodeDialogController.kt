/*
 * Transcodes a user-picked video into an MP4 in the external cache while a progress bar fills,
 * then hands the result to the target gallery controller as a new local clip. When the view is
 * created, an Rx chain on the io scheduler opens the Uri's file descriptor and reads its metadata.
 * It refuses clips with no video, clips under 2 seconds and clips over the minute limit, saves a
 * thumbnail from the middle of the clip, then runs the transcoder and sends its progress to the
 * main thread. The descriptor, output file, thumbnail Uri and duration fields are filled by the
 * early steps and read by the later ones and by the completion handler. On completion, error or
 * disposal the dialog pops itself, and a failed or cancelled run deletes what it wrote.
 */
package com.melrerex.media_uploader.ui.main.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.VideoClip
import com.melrerex.media_uploader.data.model.VideoClipSource
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.disposeIfNeeded
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.ypresto.androidtranscoder.MediaTranscoder
import net.ypresto.androidtranscoder.format.MediaFormatStrategy
import org.apache.commons.lang3.RandomUtils
import timber.log.Timber

/**
 * Every argument is read back from this bundle, and the secondary constructor delegates here after
 * packing its values into one.
 */
class TranscodeDialogController(
    args: Bundle?
) : BaseController(args) {

    /**
     * The target must be a VideoGalleryController, because the completion handler casts
     * targetController to that type to add the new clip.
     */
    constructor(
        mlsNumber: String,
        uri: Uri,
        durationLimit: Int,
        targetController: VideoGalleryController
    ) : this(
        bundleOf(
            MLS_NUMBER to mlsNumber,
            URI to uri,
            DURATION_LIMIT to durationLimit
        )
    ) {
        setTargetController(targetController)
    }

    /**
     * One suffix per instance, so the video and its thumbnail share a base name and differ only in
     * extension: MLS number "123" with suffix 45678 gives "123_45678.mp4" and "123_45678.jpg".
     */
    private val fileSuffix = RandomUtils.nextInt(10000, 99999)

    private val inputUri = args?.getParcelable<Uri>(URI)
    private val mlsNumber = args?.getString(MLS_NUMBER)!!
    /**
     * The limit is in minutes, as the duration check converts it with TimeUnit.MINUTES.
     */
    private val durationLimit = args!!.getInt(DURATION_LIMIT)

    private val progressBar: MaterialProgressBar by bindView(R.id.progress_bar)
    private val cancelButton: TextView by bindView(R.id.cancel_button)

    /**
     * Kept in a field so that doFinally can close it whichever way the chain ends.
     */
    private var inputUriDescriptor: ParcelFileDescriptor? = null
    private var outputFile: File? = null
    private var outputThumbnailUri: Uri? = null
    private var durationSeconds: Int = 0
    private var job: Disposable? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(
            R.layout.video_transcode_dialog_controller,
            container,
            false
        )
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity)
            .component
            .inject(this)
    }

    override fun onViewCreated(view: View) {
        // Before a job exists the button just closes the dialog; once a job exists it disposes it,
        // and the doOnDispose and doFinally steps then clean up and pop.
        cancelButton.setOnClickListener {
            if (job == null) {
                activity?.runOnUiThread {
                    router.popController(this@TranscodeDialogController)
                }
            } else {
                job.disposeIfNeeded()
            }
        }

        // The job field is never cleared, so a view created again for this controller starts no
        // second transcode.
        if (job == null) {
            job = Observable.just(inputUri)
                .subscribeOn(Schedulers.io())
                .map {
                    this.inputUriDescriptor =
                        applicationContext?.contentResolver?.openFileDescriptor(inputUri!!, "r")
                    this.inputUriDescriptor!!
                }
                .map {
                    // Any refusal here throws, so the chain ends in onError before an output file
                    // is created or the transcoder starts.
                    extractVideoInfo(it.fileDescriptor)
                    it
                }
                .flatMap {
                    // The output file is assigned before transcoding so that deleteOutputFiles can
                    // remove a partial result.
                    outputFile = createOutputFile("mp4")
                    MediaTranscoder.getInstance()
                        .transcodeVideo(it.fileDescriptor, outputFile?.path, TranscodeFormatStrategy(2000000))
                }
                // A cancelled run leaves neither the partial output nor the thumbnail behind.
                .doOnDispose(::deleteOutputFiles)
                .doFinally {
                    // doFinally can run on the io thread, so popping is posted to the UI thread.
                    inputUriDescriptor?.close()
                    activity?.runOnUiThread {
                        router.popController(this@TranscodeDialogController)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d(it.toString())
                    // Progress arrives as a fraction and is scaled by 100 and truncated: 0.437
                    // becomes 43.
                    progressBar.progress = (it * 100).toInt()
                }, {
                    // A failed run leaves neither the partial output nor the thumbnail behind; an
                    // interruption shows no error dialog.
                    deleteOutputFiles()
                    if (it !is InterruptedException) {
                        Timber.d(it)
                        // The refusal's string resource is formatted with its own arguments:
                        // TooLongException(5) fills the too-long message with 5.
                        val error = if (it is ResourceException) {
                            getFormattedStringOrEmpty(it.resId, *it.formatArgs)
                        } else {
                            getStringOrEmpty(R.string.video_transcoding_error_generic)
                        }
                        showErrorDialog(error)
                    }
                }, {
                    // Depends on extractVideoInfo having saved a thumbnail; order -1 places no
                    // order on the clip.
                    val newClip = VideoClip(
                        id = System.currentTimeMillis(),
                        mlsNumber = mlsNumber,
                        source = VideoClipSource.LOCAL,
                        duration = durationSeconds,
                        order = -1,
                        video = Uri.fromFile(outputFile),
                        thumbnail = outputThumbnailUri!!
                    )

                    (targetController as VideoGalleryController).addClip(newClip)
                })
        }
    }

    /**
     * Returning true swallows Back, so only the cancel button or the end of the job closes the
     * dialog.
     */
    override fun handleBack(): Boolean {
        return true
    }

    override fun onDestroy() {
        // Disposing here cancels a running transcode and, through doOnDispose, removes its files.
        job.disposeIfNeeded()
        super.onDestroy()
    }

    private fun createOutputFile(extension: String): File {
        return File(
            applicationContext?.externalCacheDir,
            "${File.separator}${mlsNumber}_${fileSuffix}.$extension".format()
        )
    }

    /**
     * Keeps the aspect ratio: a 1920x1080 frame scaled to height 540 gets scale 0.5 and width 960.
     * The input is recycled only when a new bitmap was returned, so the caller must not use it
     * afterwards.
     */
    private fun scaleBitmap(input: Bitmap, targetHeight: Int): Bitmap {
        val scale = targetHeight.toFloat() / input.height.toFloat()
        return Bitmap.createScaledBitmap(
            input,
            (scale * input.width).roundToInt(),
            targetHeight,
            true
        ).also { output ->
            if (output != input) {
                input.recycle()
            }
        }
    }

    /**
     * Writes a 540-pixel-high JPEG at quality 100 and records its Uri, which the completion
     * handler needs.
     */
    private fun saveThumbnail(thumbnail: Bitmap) {
        val output = scaleBitmap(thumbnail, 540)
        val thumbnailFile = createOutputFile("jpg")
        val outStream = FileOutputStream(thumbnailFile)
        output.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
        outStream.close()
        outputThumbnailUri = Uri.fromFile(thumbnailFile)
    }

    /**
     * Null fields are skipped, so files that were never created are not touched.
     */
    private fun deleteOutputFiles() {
        outputFile?.delete()
        outputThumbnailUri?.path?.let { path -> File(path).delete() }
    }

    private fun showErrorDialog(message: String) {
        // Needs an attached activity.
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.video_transcoding_error_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.video_transcoding_error_dialog_dismiss_button, null)
            .show()
    }

    /**
     * Runs on the io thread. It sets durationSeconds and the thumbnail, throws a ResourceException
     * subclass to refuse the clip, and releases the retriever on every path.
     */
    private fun extractVideoInfo(descriptor: FileDescriptor) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(descriptor)

            val hasVideo = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
            )

            Timber.d("hasVideo: %s", hasVideo)
            // extractMetadata returns null when the key is absent, which is taken to mean the file
            // has no video track.
            if (hasVideo == null) {
                throw NoVideoException()
            }

            // Rotation, width and height are only logged.
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            ).toInt()

            val width = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            ).toInt()

            val height = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            ).toInt()

            Timber.d("Rotation: %s (%sX%s)", rotation, width, height)

            // Milliseconds are truncated to whole seconds: 2999 ms gives 2 and passes the check
            // below, while 1999 ms gives 1 and is refused.
            durationSeconds = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            ).toInt() / 1000

            Timber.d("Duration: %s seconds", durationSeconds)

            if (durationSeconds < 2) {
                throw TooShortException()
            }

            // A limit of 3 minutes allows 180 seconds, so 180 passes and 181 throws.
            if (durationSeconds > TimeUnit.MINUTES.toSeconds(durationLimit.toLong())) {
                throw TooLongException(durationLimit)
            }

            // The frame time is given in microseconds; the thumbnail comes from the middle of the clip.
            val frame = retriever.getFrameAtTime(
                durationSeconds * 1_000_000L / 2,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )

            // Without a frame there is no thumbnail, which the clip needs; the clip is refused.
            saveThumbnail(frame ?: throw ResourceException(R.string.video_transcoding_error_generic))
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val URI = "URI"
        private const val DURATION_LIMIT = "DURATION_LIMIT"
    }

    /**
     * Carries a string resource id and its format arguments to the subscriber's error handler.
     */
    private open class ResourceException(
        val resId: Int,
        vararg val formatArgs: Any
    ) : RuntimeException()

    /**
     * The minute limit is the format argument.
     */
    private class TooLongException(duration: Int) : ResourceException(
        R.string.video_transcoding_error_too_long,
        duration
    )

    /**
     * The 2 matches the minimum that extractVideoInfo checks.
     */
    private class TooShortException : ResourceException(
        R.string.video_transcoding_error_too_short,
        2
    )

    private class NoVideoException : ResourceException(
        R.string.video_transcoding_error_no_video
    )
}

/**
 * The transcoder reports through a listener; this emits its progress (0 to 1) and completes when
 * it does. Disposing cancels the transcode, and a cancelled run fails with InterruptedException.
 */
private fun MediaTranscoder.transcodeVideo(
    inFileDescriptor: FileDescriptor,
    outPath: String?,
    outFormatStrategy: MediaFormatStrategy
): Observable<Double> = Observable.create { emitter ->
    val future = transcodeVideo(inFileDescriptor, outPath, outFormatStrategy, object : MediaTranscoder.Listener {
        override fun onTranscodeProgress(progress: Double) = emitter.onNext(progress)
        override fun onTranscodeCompleted() = emitter.onComplete()
        // tryOnError delivers nothing if the subscriber has already disposed.
        override fun onTranscodeCanceled() { emitter.tryOnError(InterruptedException()) }
        override fun onTranscodeFailed(exception: Exception) { emitter.tryOnError(exception) }
    })
    // Disposal, from the cancel button or onDestroy, reaches this point and cancels the
    // transcoder's future.
    emitter.setCancellable { future.cancel(true) }
}
