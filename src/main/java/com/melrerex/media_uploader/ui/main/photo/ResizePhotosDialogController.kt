/*
 * Shows a progress dialog that resizes a list of photo URIs in the background, then gives the
 * resized ones to the target gallery as new local listing photos. The MLS number and URIs travel
 * in the bundle so the controller can be rebuilt from it. ProcessPhotosOnSubscribe turns the URIs
 * into a stream of status snapshots. Each photo starts as New and its slot is replaced by Resized
 * or Failed, with a full copy of the list emitted after each change. onViewCreated subscribes
 * once, drives the progress bar from each snapshot, and on completion builds photos, reports
 * failures and pops the dialog.
 */
package com.melrerex.media_uploader.ui.main.photo

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.main.ErrorLogger
import com.melrerex.media_uploader.util.disposeIfNeeded
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.apache.commons.lang3.RandomUtils
import timber.log.Timber
import java.io.Serializable

class ResizePhotosDialogController(bundle: Bundle?) : BaseController(bundle) {

    /**
     * Both values are read with non-null assertions, so a bundle missing either key throws when
     * the controller is created.
     */
    private val mlsNumber: String = bundle?.getString("MLS_NUMBER")!!
    @Suppress("UNCHECKED_CAST")
    private val uris: List<Uri> = bundle!!.getSerializable("URIS") as List<Uri>

    private val progressBar: MaterialProgressBar by bindView(R.id.progress_bar)
    private val cancelButton: TextView by bindView(R.id.cancel_button)

    /**
     * Holds the latest snapshot from the resize stream; the completion callback reads it to pick
     * out resized and failed entries.
     */
    private var processStatuses = emptyList<PhotoProcessStatus>()
    /**
     * Set once work starts; onViewCreated checks it so that a recreated view does not start a
     * second run.
     */
    private var resizeSubscription: Disposable? = null

    constructor(
        mlsNumber: String,
        uris: List<Uri>,
        targetController: PhotoGalleryController
    ) : this(
        bundleOf(
            "MLS_NUMBER" to mlsNumber,
            "URIS" to (uris as Serializable)
        )
    ) {
        // The gallery becomes the target so the completion callback can cast targetController back
        // and append the photos.
        setTargetController(targetController)
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.photo_resize_dialog_controller, container, false)

    override fun onViewCreated(view: View) {
        cancelButton.setOnClickListener {
            // Disposing ends the stream early, so the completion callback never runs and no photos
            // are appended; the doFinally below still pops the dialog.
            resizeSubscription.disposeIfNeeded()
        }

        if (resizeSubscription == null) {
            resizeSubscription = resizePhotos(applicationContext!!, uris)
                .subscribeOn(Schedulers.io())
                .doFinally {
                    // doFinally sits before observeOn, so it can run on an IO thread; the pop is
                    // posted to the UI thread and is skipped if the activity is gone.
                    activity?.runOnUiThread {
                        router.popController(this)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        processStatuses = it

                        progressBar.max = processStatuses.size
                        // Example: five URIs with two resized and one failed put the bar at 2 of
                        // 5; failed photos never advance it.
                        progressBar.progress = processStatuses
                            .count { status -> status is PhotoProcessStatus.Resized }
                    },
                    {
                        Timber.d(it)

                        // Reached only when the stream itself errors, because each photo's own
                        // error is turned into a Failed status upstream.
                        showErrorDialog(
                            getStringOrEmpty(R.string.photo_resizing_error_all_failed)
                        )
                    },
                    {
                        val resizedUris = processStatuses
                            .filterIsInstance<PhotoProcessStatus.Resized>()
                            .map { it.uri }

                        // Each id is a random number from 10000 to 99998 minus the current epoch
                        // milliseconds, which makes it negative.
                        val photos = resizedUris.map { uri ->
                            ListingPhoto(
                                id = randomRequestId() - System.currentTimeMillis(),
                                mlsNumber = mlsNumber,
                                source = ListingPhotoSource.LOCAL,
                                url = uri,
                                description = "",
                                order = -1
                            )
                        }

                        (targetController as PhotoGalleryController).appendPhotos(photos)

                        // Failures are counted after the resized photos are appended, so a partial
                        // failure still delivers every successful photo before the dialog reports
                        // the rest.
                        val failedCount = processStatuses
                            .count { status -> status is PhotoProcessStatus.Failed }

                        if (failedCount > 0) {
                            showErrorDialog(
                                getPluralStringOrEmpty(
                                    R.plurals.photo_resizing_error_some_failed,
                                    failedCount,
                                    failedCount
                                )
                            )
                        }
                    }
                )
        }
    }

    public override fun onDestroy() {
        resizeSubscription.disposeIfNeeded()

        super.onDestroy()
    }

    /**
     * Returning true consumes the back press, so the dialog stays open until the work ends or the
     * cancel button is used.
     */
    override fun handleBack() = true

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(activity!!).apply {
            setTitle(R.string.photo_resizing_error_dialog_title)
            setMessage(message)
            setPositiveButton(R.string.photo_resizing_error_dialog_dismiss_button, null)
        }.show()
    }

    private fun resizePhotos(context: Context, uris: List<Uri>) =
        Observable.create(
            ProcessPhotosOnSubscribe(this, uris, context)
        )

    private fun randomRequestId(): Int = RandomUtils.nextInt(10000, 99999)

    /**
     * A photo moves from New to either Resized or Failed; Failed keeps the error in place of the
     * URI.
     */
    sealed class PhotoProcessStatus {
        data class New(val uri: Uri) : PhotoProcessStatus()
        data class Resized(val uri: Uri) : PhotoProcessStatus()
        data class Failed(val throwable: Throwable) : PhotoProcessStatus()
    }

    private class ProcessPhotosOnSubscribe(
        private val controller: ResizePhotosDialogController,
        private val uris: List<Uri>,
        private val context: Context
    ) : ObservableOnSubscribe<List<PhotoProcessStatus>> {

        /**
         * The list holds one New per URI and is updated in place by index, so snapshots keep the
         * input order even when flatMapSingle finishes resizes out of order.
         */
        override fun subscribe(emitter: ObservableEmitter<List<PhotoProcessStatus>>) {
            val processStatuses: MutableList<PhotoProcessStatus> = uris
                .map { PhotoProcessStatus.New(it) }
                .toMutableList()

            // This inner subscription stops taking new photos through takeWhile once downstream
            // disposes, and ends by completing the emitter.
            Observable.fromIterable(processStatuses.withIndex())
                .takeWhile(ActiveEmitterFilter(emitter))
                .flatMapSingle(ProcessPhotoMapper(this))
                .doOnNext(
                    StatusUpdateConsumer(
                        processStatuses,
                        emitter
                    )
                )
                .doFinally(CompleteAction(emitter))
                .subscribe()
        }

        private class ActiveEmitterFilter(
            private val emitter: ObservableEmitter<List<PhotoProcessStatus>>
        ) : Predicate<IndexedValue<PhotoProcessStatus>> {

            /**
             * Checked before each photo is passed on: once the emitter is disposed, takeWhile
             * completes the stream and the remaining photos are never resized.
             */
            override fun test(it: IndexedValue<PhotoProcessStatus>): Boolean =
                !emitter.isDisposed
        }

        private class ProcessPhotoMapper(
            private val parent: ProcessPhotosOnSubscribe
        ) : Function<IndexedValue<PhotoProcessStatus>, Single<Pair<Int, PhotoProcessStatus>>> {

            override fun apply(it: IndexedValue<PhotoProcessStatus>): Single<Pair<Int, PhotoProcessStatus>> {
                val (index, initialStatus) = it

                // The cast holds because each slot is read before its own result is written back.
                initialStatus as PhotoProcessStatus.New

                // Resize errors are logged and turned into Failed, so one bad photo does not end
                // the stream; the index is attached so the consumer knows which slot to replace.
                return resizeAsync(parent.context, parent.controller.mlsNumber, initialStatus.uri)
                    .map(ToResizedMapper)
                    .doOnError(ErrorLogger)
                    .onErrorReturn(ToFailedMapper)
                    .map(IndexedStatusMapper(index))
            }

        }

        private object ToResizedMapper : Function<Uri, PhotoProcessStatus> {
            override fun apply(it: Uri) = PhotoProcessStatus.Resized(it)
        }

        private object ToFailedMapper : Function<Throwable, PhotoProcessStatus> {
            override fun apply(it: Throwable) = PhotoProcessStatus.Failed(it)
        }

        private class IndexedStatusMapper(
            private val index: Int
        ) : Function<PhotoProcessStatus, Pair<Int, PhotoProcessStatus>> {

            override fun apply(it: PhotoProcessStatus) = index to it
        }

        private class StatusUpdateConsumer(
            private val processStatuses: MutableList<PhotoProcessStatus>,
            private val emitter: ObservableEmitter<List<PhotoProcessStatus>>
        ) : Consumer<Pair<Int, PhotoProcessStatus>> {

            override fun accept(t: Pair<Int, PhotoProcessStatus>) {
                processStatuses[t.first] = t.second
                // A copy is emitted so a snapshot already delivered is not changed by later writes
                // to this list.
                emitter.onNext(processStatuses.toList())
            }
        }

        private class CompleteAction(
            private val emitter: ObservableEmitter<List<PhotoProcessStatus>>
        ) : Action {

            override fun run() {
                // Completing here triggers the controller's completion handler and its doFinally
                // pop.
                emitter.onComplete()
            }

        }

    }

}
