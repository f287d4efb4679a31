/*
 * Shows, edits and uploads the video clips for one mlsNumber. The `clips` list is the single
 * source of truth: `updateViews` sorts it by `order`, rebuilds the adapter's `items` with a
 * trailing placeholder, and refreshes the empty/list layouts, the time counter and the upload
 * button. Adding a clip goes from a bottom sheet to an activity result, then to `addVideoFromUri`,
 * which pushes a `TranscodeDialogController` that is handed this controller. Reordering arrives
 * through `onOrderChanged`, and deleting runs through a contextual action mode that turns off
 * drag. `madeChanges` and `clips` survive state saving, so `onAttach` reloads from
 * `videoDataManager` only while nothing has been edited.
 */
package com.melrerex.media_uploader.ui.main.video

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.data.model.VideoClip
import com.melrerex.media_uploader.data.model.VideoClipSource
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.AutoFitRecyclerView
import com.melrerex.media_uploader.ui.main.ErrorLogger
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.isWifiConnected
import com.melrerex.media_uploader.util.setShown
import com.uber.autodispose.autoDispose
import java.io.File
import java.util.Comparator
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber

/**
 * Adapter callbacks for taps, the add tile and drag reordering come back here through
 * `ClipListener`, and this controller edits `clips` and re-renders in response.
 */
class VideoGalleryController(bundle: Bundle?) :
    BaseController(bundle), VideoClipAdapter.ClipListener {
    @Inject lateinit var harRepository: HarRepository
    @Inject lateinit var videoDataManager: VideoDataManager

    private val toolbar by bindView<Toolbar>(R.id.toolbar)
    private val uploadButton by bindView<TextView>(R.id.upload_button)
    private val itemsLayout by bindView<ConstraintLayout>(R.id.items_layout)
    private val recyclerView by bindView<AutoFitRecyclerView>(R.id.recycler_view)
    private val timeCounterLabel by bindView<TextView>(R.id.time_counter_label)
    private val timeCounterView by bindView<TimeCounterView>(R.id.time_counter_view)
    private val emptyLayout by bindView<LinearLayout>(R.id.empty_layout)
    private val addVideoButton by bindView<TextView>(R.id.add_video_button)

    /**
     * `items` is derived from `clips` by `updateViews` and is replaced wholesale there, never
     * edited on its own.
     */
    private var clips: MutableList<VideoClip> = mutableListOf()
    private var items: MutableList<VideoItem> = mutableListOf()
    /**
     * Both values come from the constructor bundle, so it must have been built with these keys;
     * the `!!` calls throw otherwise, while `getInt` yields 0 for a missing limit.
     */
    private val mlsNumber = bundle!!.getString(KEY_MLS_NUMBER)!!
    private val durationLimit = bundle!!.getInt(KEY_DURATION_LIMIT)

    /**
     * These three are created in `onViewCreated` and released and nulled in `onDestroyView`, so
     * they live only as long as the view.
     */
    private var clipAdapter: VideoClipAdapter? = null
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null
    private var dragDropManager: RecyclerViewDragDropManager? = null
    private var actionMode: ActionMode? = null
    /**
     * Set by adding, reordering and deleting; while true, `onAttach` keeps the in-memory list
     * instead of reloading and `handleBack` asks before leaving.
     */
    private var madeChanges: Boolean = false

    companion object {
        private const val REQUEST_CODE_RECORD_VIDEO = 1001
        private const val REQUEST_CODE_CHOOSE_VIDEO = 1002

        private const val KEY_MLS_NUMBER = "MLS_NUMBER"
        private const val KEY_DURATION_LIMIT = "DURATION_LIMIT"

        private const val STATE_VIDEO_CLIPS = "STATE_VIDEO_CLIPS"
        private const val STATE_MADE_CHANGES = "STATE_MADE_CHANGES"
    }

    constructor(mlsNumber: String, durationLimit: Int) : this(
        bundleOf(
            KEY_MLS_NUMBER to mlsNumber,
            KEY_DURATION_LIMIT to durationLimit
        )
    )

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(
            R.layout.video_gallery_controller,
            container,
            false
        )
    }

    override fun onViewCreated(view: View) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_azure)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // On a fresh view `items` is still empty, so the button stays hidden until `updateViews`
        // fills the list.
        setShown(uploadButton, items.isNotEmpty())

        uploadButton.setOnClickListener {
            onUploadButtonClicked()
        }
        addVideoButton.setOnClickListener {
            checkDurationAndAddVideo()
        }

        timeCounterLabel.text =
            getFormattedStringOrEmpty(
                R.string.video_gallery_video_duration_notice,
                durationLimit
            )

        // RecyclerView
        recyclerView.setHasFixedSize(true)

        // Drag & Drop Manager
        dragDropManager = RecyclerViewDragDropManager()
        // A drag starts only after a 500 ms long press, never from a plain move; the lifted item
        // is drawn at 80% alpha and 120% scale after a 250 ms start animation.
        dragDropManager?.run {
            setInitiateOnLongPress(true)
            setInitiateOnMove(false)
            setLongPressTimeout(500)
            setDragStartItemAnimationDuration(250)
            setDraggingItemAlpha(0.8f)
            setDraggingItemScale(1.2f)
        }

        // The adapter starts with the current `items` list; each later `updateViews` swaps in a
        // newly built list.
        clipAdapter = VideoClipAdapter(
            items,
            this
        )
        // The RecyclerView must get this wrapper rather than `clipAdapter` itself, or the drag
        // manager cannot intercept item moves.
        wrappedAdapter =
            dragDropManager?.createWrappedAdapter(clipAdapter!!) // wrap for dragging

        recyclerView.adapter = wrappedAdapter

        dragDropManager?.attachRecyclerView(recyclerView)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // With no unsaved edits, only the first emission is taken, or an empty list if the stream
        // completes without one, so later emissions can't overwrite the screen; otherwise the
        // in-memory or restored clips are just re-rendered.
        if (!madeChanges)
            videoDataManager.observeVideoClips(mlsNumber)
                .first(listOf())
                .applyIOToUISingle()
                .autoDispose(ControllerScopeProvider.from(this))
                .subscribe({
                    clips = it.toMutableList()

                    updateViews()
                }, ErrorLogger)
        else
            updateViews()
    }

    /**
     * Teardown runs in this order: release the drag manager, detach the animator and adapter from
     * the RecyclerView, then release the whole wrapper chain before dropping the references.
     */
    override fun onDestroyView(view: View) {

        dragDropManager?.let {
            it.release()
            dragDropManager = null
        }

        recyclerView.itemAnimator = null
        recyclerView.adapter = null

        WrapperAdapterUtils.releaseAll(wrappedAdapter)
        wrappedAdapter = null
        clipAdapter = null

        super.onDestroyView(view)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)

        // Ends any drag that is in progress so it is not left half-finished while the activity is
        // in the background.
        dragDropManager?.cancelDrag()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The key is always written by `onSaveInstanceState`, so the `!!` holds for any bundle
        // produced by this controller.
        clips = savedInstanceState.getParcelableArrayList<VideoClip>(STATE_VIDEO_CLIPS)!!
        madeChanges = savedInstanceState.getBoolean(STATE_MADE_CHANGES)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The cast relies on `clips` being an `ArrayList`, which is what `mutableListOf` and
        // `toMutableList` produce.
        outState.putParcelableArrayList(STATE_VIDEO_CLIPS, clips as ArrayList<out Parcelable>)
        outState.putBoolean(STATE_MADE_CHANGES, madeChanges)
    }

    /**
     * Returning true consumes the back press while the dialog decides. Discard deletes the video
     * and thumbnail files only for clips whose source is `LOCAL`, then finishes the activity.
     * Returning false lets the router handle back as usual.
     */
    override fun handleBack(): Boolean {
        if (madeChanges) {
            AlertDialog.Builder(activity!!)
                .setTitle(R.string.video_gallery_back_alert_title)
                .setMessage(R.string.video_gallery_back_alert_message)
                .setNegativeButton(R.string.video_gallery_back_alert_cancel_button, null)
                .setPositiveButton(R.string.video_gallery_back_alert_discard_button) { _, _ ->
                    clips.filter {
                        it.source == VideoClipSource.LOCAL
                    }.forEach {
                        File(it.video.path!!).delete()
                        File(it.thumbnail.path!!).delete()
                    }
                    activity?.finish()
                }
                .show()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both request codes need `RESULT_OK` and then take the same path; `data?.data!!` throws
        // if a successful result carries no URI.
        if (requestCode == REQUEST_CODE_CHOOSE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                data?.data!!.let {
                    addVideoFromUri(it)
                }
            }
        } else if (requestCode == REQUEST_CODE_RECORD_VIDEO && resultCode == Activity.RESULT_OK) {
            data?.data!!.let {
                addVideoFromUri(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The first tap on a clip opens action mode, refreshes every row so it rebinds in selection
     * mode, and then toggles that tap's clip. Deselecting the last clip finishes the mode, and
     * `onDestroyActionMode` resets the adapter.
     */
    override fun onClipClicked(position: Int, videoClip: VideoClip) {
        if (actionMode == null) {
            actionMode = activity?.startActionMode(ActionModeCallback())

            updateActionModeTitle()

            clipAdapter?.notifyDataSetChanged()
        }

        actionMode?.let {
            clipAdapter?.toggleSelection(position, videoClip)

            if (clipAdapter!!.selectedClips.isEmpty()) {
                it.finish()
            } else {
                updateActionModeTitle()
            }
        }
    }

    override fun onClipLongPressed(position: Int, videoClip: VideoClip) {

    }

    /**
     * The add tile is ignored while clips are being selected.
     */
    override fun onAddClicked() {
        if (actionMode == null) {
            checkDurationAndAddVideo()
        }
    }

    /**
     * `orderMap` maps clip id to its new order, and every clip's id must be present or the `!!`
     * throws. For example, swapping the first two of three clips gives ids {a→1, b→0, c→2}, and
     * `updateViews` then re-sorts to b, a, c.
     */
    override fun onOrderChanged(orderMap: Map<Long, Int>) {
        madeChanges = true

        clips = clips.map {
            it.copy(order = orderMap[it.id]!!)
        }.toMutableList()

        updateViews()
    }

    private fun checkDurationAndAddVideo() {
        // The limit in minutes is turned into seconds and compared against the summed durations.
        // With a 5-minute limit (300 s), a total of exactly 300 still opens the sheet, while 301
        // shows the alert.
        if (clips.sumBy { it.duration } > TimeUnit.MINUTES.toSeconds(durationLimit.toLong())) {
            showDurationAlert()
        } else {
            showAddVideoSheet()
        }
    }

    private fun onUploadButtonClicked() {
        // With nothing to upload, the button just closes the screen; otherwise the upload goes
        // ahead directly on Wi‑Fi and asks first on any other connection.
        if (clips.isEmpty()) {
            activity?.finish()
        } else {
            if (applicationContext!!.isWifiConnected()) {
                startUpload()
            } else {
                showWifiWarning()
            }
        }
    }

    /**
     * A loader dialog is shown for the whole upload, and the work is disposed if the view is
     * destroyed. Success closes the activity. Failure logs the error, shows a toast and leaves the
     * clips on screen so the user can try again.
     */
    private fun startUpload() {
        videoDataManager.uploadVideoClips(mlsNumber, clips)
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity)
            .autoDispose(ControllerScopeProvider.from(this, ControllerEvent.DESTROY_VIEW))
            .subscribe({
                activity?.finish()
            }, {
                Timber.e(it)

                Toast.makeText(
                    applicationContext,
                    R.string.video_gallery_starting_upload_failed,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    private fun showAddVideoSheet() {
        val dialog = BottomSheetDialog(activity!!)
        val view = dialog.layoutInflater.inflate(R.layout.video_bottom_sheet_add_video, null).apply {
            findViewById<View>(R.id.record_video_button).setOnClickListener {
                // The sheet is dismissed after launching, and the result arrives in
                // onActivityResult. The controller's own method: inside apply, a bare call
                // would resolve to View.startActivityForResult and the result would be lost.
                this@VideoGalleryController.startActivityForResult(
                    VideoRecordingActivity.launcher.createIntent(
                        applicationContext!!, mlsNumber
                    ), REQUEST_CODE_RECORD_VIDEO
                )
                dialog.dismiss()
            }
            findViewById<View>(R.id.choose_video_button).setOnClickListener {
                // The system document picker is limited to openable items of any video MIME type,
                // and its URI comes back under `REQUEST_CODE_CHOOSE_VIDEO`.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("video/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                this@VideoGalleryController.startActivityForResult(intent, REQUEST_CODE_CHOOSE_VIDEO)
                dialog.dismiss()
            }
        }
        dialog.setContentView(view)
        // The peek height is set on show, once the sheet's content has been laid out and has a
        // measured height.
        dialog.setOnShowListener(BottomSheetShowListener(view))
        dialog.show()
    }

    private fun updateActionModeTitle() {
        actionMode?.title = clipAdapter?.selectedClips?.size.toString()
    }

    private fun updateViews() {
        // Sorting is by `order` ascending, and in place, so `clips` itself stays ordered for later
        // renumbering and saving.
        if (clips.size > 1) {
            clips.sortWith(Comparator { a, b ->
                compareValues(a.order, b.order)
            })
        }

        // The placeholder is always the last item whenever any clip exists; for example, two clips
        // give three items. No clips give an empty list, which selects the empty layout below.
        items = if (clips.isNotEmpty()) {
            (clips.map {
                VideoItem.Video(it)
            } + VideoItem.PlaceholderItem).toMutableList()
        } else {
            mutableListOf()
        }

        Timber.d(items.toString())

        clipAdapter?.items = items
        clipAdapter?.notifyDataSetChanged()

        if (items.isEmpty()) {
            showOnlyGroup(emptyLayout)
        } else {
            showOnlyGroup(itemsLayout)
        }

        // The counter gets the clips' total against the limit in seconds, the same units that
        // `checkDurationAndAddVideo` compares.
        timeCounterView.updateProgress(
            clips.sumBy {
                it.duration
            }.toLong(),
            TimeUnit.MINUTES.toSeconds(durationLimit.toLong())
        )

        setShown(uploadButton, items.isNotEmpty())
    }

    private fun showOnlyGroup(view: View) {
        // Exactly one of the two groups is visible after each call.
        listOf(itemsLayout, emptyLayout).forEach {
            setShown(it, it == view)
        }
    }

    private fun addVideoFromUri(uri: Uri) {
        // `FadeChangeHandler(false)` keeps this controller's view in place under the pushed dialog
        // controller, which fades in on push and out on pop.
        router.pushController(RouterTransaction.with(
            TranscodeDialogController(
                mlsNumber,
                uri,
                durationLimit,
                this
            )
        ).also {
            it.pushChangeHandler(FadeChangeHandler(false))
            it.popChangeHandler(FadeChangeHandler())
        })
    }

    /**
     * Public entry point for a new clip. It takes `clips.size + 1` as its order, so with two clips
     * the new one gets 3 and sorts after them.
     */
    fun addClip(videoClip: VideoClip) {
        madeChanges = true

        clips.add(videoClip.copy(order = clips.size + 1))

        updateViews()
    }

    private fun showDurationAlert() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.video_gallery_duration_alert_title)
            .setMessage(
                getFormattedStringOrEmpty(
                    R.string.video_gallery_duration_alert_message,
                    durationLimit
                )
            )
            .setPositiveButton(R.string.video_gallery_duration_alert_dismiss_button, null)
            .show()
    }

    private fun showWifiWarning() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.video_gallery_wifi_warning_title)
            .setMessage(R.string.video_gallery_wifi_warning_message)
            .setNegativeButton(R.string.video_gallery_wifi_warning_cancel_button, null)
            .setPositiveButton(R.string.video_gallery_wifi_warning_upload_button) { _, _ ->
                startUpload()
            }
            .show()
    }

    /**
     * Drives the multi-select delete mode and holds drag and checkbox state consistent with
     * whether the mode is open.
     */
    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Long-press dragging is turned off while selecting so that a long press cannot start
            // a drag in the middle of a selection.
            dragDropManager?.setInitiateOnLongPress(false)
            clipAdapter?.showCheckboxes = true

            mode?.menuInflater?.inflate(R.menu.video_gallery_controller_cab, menu)

            return true
        }

        /**
         * The menu never changes after creation, so there is nothing to prepare.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_delete -> {
                    madeChanges = true

                    // The `!!` throws if the adapter is gone; the ids are used both to delete
                    // files and to filter the list.
                    val selectedClipIds = clipAdapter?.consumeSelectedIds()!!

                    val deletingClips = clips.filter { selectedClipIds.contains(it.id) }

                    deletingClips.forEach {
                        File(it.video.path!!).delete()
                        File(it.thumbnail.path!!).delete()
                    }

                    // Survivors are renumbered from 0 in their current sorted order; for example,
                    // orders 0, 1, 2 with the middle one deleted become 0, 1.
                    clips = clips.filter { !selectedClipIds.contains(it.id) }
                        .mapIndexed { index, videoClip ->
                            videoClip.copy(order = index)
                        }.toMutableList()

                    updateViews()
                }
            }

            // Any action item, delete or not, closes the mode, which runs `onDestroyActionMode`.
            mode?.finish()

            return true
        }

        /**
         * This undoes `onCreateActionMode` and clears the selection. Nulling `actionMode` makes
         * the next tap open a fresh mode.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            dragDropManager?.setInitiateOnLongPress(true)
            clipAdapter?.showCheckboxes = false
            clipAdapter?.selectedClips?.clear()

            actionMode = null

            clipAdapter?.notifyDataSetChanged()
        }
    }

    // Expands the bottom sheet to the full height of its content
    private class BottomSheetShowListener(private val view: View) : DialogInterface.OnShowListener {

        override fun onShow(di: DialogInterface) {
            val behavior =
                BottomSheetBehavior.from((view.parent as FrameLayout))
            behavior.peekHeight = view.height
        }
    }

}
