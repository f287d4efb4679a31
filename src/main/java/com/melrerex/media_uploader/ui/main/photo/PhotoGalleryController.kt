/*
 * Shows and edits the photo list of one listing, identified by mlsNumber, and saves the edits as
 * one batch. Photos stream from photoDataManager.observePhotos as (locked, photos) pairs into
 * listingPhotos until the user edits; from then on madeChanges is true and the local list is the
 * source of truth. Adding goes through the camera or document picker and then
 * ResizePhotosDialogController, deleting and reordering run inside two ActionMode callbacks, and
 * savePhotos hands the repository's old list and the renumbered local list to syncPhotos.
 * appendPhotos and replacePhoto are the public methods through which the list is changed from
 * outside. Every view-mode switch goes through applyViewMode, which ends in updateViewState, the
 * single place that sorts the list and redraws the screen.
 */
package com.melrerex.media_uploader.ui.main.photo

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.bluelinelabs.conductor.viewbinding.bindView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.ListingPhotoRepository
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.storage.MediaStorage
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.AutoFitRecyclerView
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.dpToPx
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import com.squareup.picasso.Picasso
import com.uber.autodispose.AutoDispose

import io.reactivex.Single

import java.io.File

import javax.inject.Inject

import timber.log.Timber

/**
 * Implements ListingPhotoAdapter.Listener so taps, selections and drag reorders in the list are
 * reported back here. Arguments live in the Bundle so Conductor can recreate the controller with
 * this primary constructor.
 */
class PhotoGalleryController(bundle: Bundle?) : BaseController(bundle),
    ListingPhotoAdapter.Listener {

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val saveButton: TextView by bindView(R.id.save_button)
    private val messageLayout: LinearLayout by bindView(R.id.message_layout)
    private val messageProgressBar: ProgressBar by bindView(R.id.message_progress_bar)
    private val messageLabel: TextView by bindView(R.id.message_label)
    private val recyclerView: AutoFitRecyclerView by bindView(R.id.recycler_view)
    private val emptyLayout: LinearLayout by bindView(R.id.empty_layout)
    private val addPhotoButton: TextView by bindView(R.id.add_photo_button)
    private val bottomSheetLayout: LinearLayout by bindView(R.id.bottom_sheet_layout)
    private val reorderButton: LinearLayout by bindView(R.id.reorder_button)
    private val addButton: LinearLayout by bindView(R.id.add_button)
    private val deleteButton: LinearLayout by bindView(R.id.delete_button)

    /**
     * Copied from the first element of each repository pair and set to true after a successful
     * save. While true, blockIfLocked refuses every edit.
     */
    private var locked = false

    /**
     * All three are built in onViewCreated and released in onDestroyView, so they are null while
     * no view exists. Code that may run without a view uses ?. on them.
     */
    private var adapter: ListingPhotoAdapter? = null
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null
    private var dragDropManager: RecyclerViewDragDropManager? = null

    /**
     * Non-null only while that action mode is open; the callback nulls it in onDestroyActionMode,
     * and isDeleteModeActive and isReorderModeActive read it.
     */
    private var deleteActionMode: ActionMode? = null

    private var reorderActionMode: ActionMode? = null

    /**
     * Once true, repository emissions no longer overwrite listingPhotos, back asks before
     * discarding, and the message bar shows the unsaved label. It is kept in instance state.
     */
    private var madeChanges = false

    /**
     * Temporary file the camera app writes into. It is deleted when permission is denied, the
     * capture is cancelled, photos are appended, or the activity finishes. Its path is kept in
     * instance state so it survives recreation while the camera app is in front.
     */
    private var cameraPhotoFile: File? = null
    /**
     * True from launchCamera until onActivityResult, so the cleanup in onDestroy is skipped for
     * that span.
     */
    private var awaitingExternalResult = false

    /**
     * The working list. Several places replace it with a new list instead of mutating it, which is
     * why updateViewState hands it to the adapter again on every call.
     */
    private var listingPhotos = mutableListOf<ListingPhoto>()

    /**
     * Starts at false and is serialized so values accepted from different threads arrive in order.
     * As a BehaviorRelay it replays its latest value to each onAttach subscription, so the loader
     * state survives a detach and reattach.
     */
    private val loaderDialogRelay: Relay<Boolean>

    private val mlsNumber: String
    private var mlsStatus: String? = null

    @Inject
    lateinit var listingDataManager: HarRepository

    @Inject
    lateinit var photoDataManager: ListingPhotoRepository

    /**
     * Packs the arguments into the Bundle that the primary constructor reads. Conductor needs that
     * constructor to restore the controller.
     */
    constructor(mlsNumber: String, mlsStatus: String?) : this(
        bundleOf(EXTRA_MLS_NUMBER to mlsNumber, EXTRA_MLS_STATUS to mlsStatus)
    )

    init {
        loaderDialogRelay = BehaviorRelay.createDefault(false).toSerialized()
        // The !! throws if the bundle is null or has no MLS number, so that argument is required.
        // The status may be absent and stays null.
        this.mlsNumber = bundle?.getString(EXTRA_MLS_NUMBER)!!
        mlsStatus = bundle!!.getString(EXTRA_MLS_STATUS)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup) =
        inflater.inflate(R.layout.photo_controller_gallery, container, false)

    override fun onViewCreated(view: View) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_azure)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        saveButton.setOnClickListener {
            if (!blockIfLocked()) {
                savePhotos()
            }
        }

        addPhotoButton.setOnClickListener {
            showAddPhotoSheet()
        }

        // If the sheet is already laid out, its height is known and the padding can be applied
        // now. Otherwise a one-shot listener waits for the first layout, removes itself, then
        // applies it. A translationY of 0 means the sheet is on screen. Applying it before layout
        // would use a height of 0 and leave only the 8dp base padding.
        val sheetLayout = bottomSheetLayout
        if (ViewCompat.isLaidOut(sheetLayout) && !sheetLayout.isLayoutRequested) {
            updateBottomSheetPadding(sheetLayout.translationY == 0f)
        } else {
            sheetLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    updateBottomSheetPadding(view.translationY == 0f)
                }
            })
        }

        reorderButton.setOnClickListener {
            if (!blockIfLocked()) {
                showReorderTipIfNeeded()
                // startActionMode runs the callback's onCreateActionMode before it returns, so
                // this field is still null during that setup. It stays null if the mode does not
                // start.
                reorderActionMode = activity?.startActionMode(ReorderModeCallback())
            }
        }

        addButton.setOnClickListener {
            // addPhoto ignores the tap while a mode is open and enforces the 50-photo limit. The
            // empty-state button above calls showAddPhotoSheet directly, because an empty list
            // cannot be at the limit.
            if (!blockIfLocked()) {
                addPhoto()
            }
        }

        deleteButton.setOnClickListener {
            if (!blockIfLocked()) {
                showDeleteTipIfNeeded()
                deleteActionMode = activity?.startActionMode(DeleteModeCallback())
            }
        }

        recyclerView.setHasFixedSize(true)

        // With initiate-on-move off, and long-press dragging switched on only by
        // ReorderModeCallback, a drag can start only while reordering.
        dragDropManager = RecyclerViewDragDropManager()
        dragDropManager!!.setInitiateOnMove(false)
        dragDropManager!!.setDragStartItemAnimationDuration(250)
        dragDropManager!!.setDraggingItemAlpha(0.8f)
        dragDropManager!!.setDraggingItemScale(1.2f)

        // The adapter starts with the current listingPhotos reference. Later replacements of the
        // list reach it through updateViewState.
        adapter = ListingPhotoAdapter(listingPhotos, PhotoViewMode.LIST, this)
        // The RecyclerView must get the wrapped adapter, and the manager is attached only after
        // that adapter is set.
        wrappedAdapter = dragDropManager!!.createWrappedAdapter(adapter!!)

        val animator = DraggableItemAnimator()

        recyclerView.adapter = wrappedAdapter
        recyclerView.itemAnimator = animator
        dragDropManager!!.attachRecyclerView(recyclerView)

        // Sets the initial single-column layout and bottom-sheet padding, and draws the current
        // list.
        applyViewMode(PhotoViewMode.LIST)
    }

    /**
     * Injection happens here, before onAttach and the click handlers use photoDataManager.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        // Cancels an unfinished drag when the activity leaves the foreground, so the item is not
        // left half-moved.
        dragDropManager?.cancelDrag()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The subscription is disposed through ControllerScopeProvider when the controller leaves
        // this lifecycle stage. Each emission closes any open action mode before the list under it
        // is replaced. Emissions are ignored once local edits exist, so a save in progress or an
        // unsaved reorder is not overwritten.
        photoDataManager.observePhotos(mlsNumber)
            .applyIOToUIObservable()
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe({ (locked, listingPhotos) ->
                if (!madeChanges) {
                    deleteActionMode?.finish()
                    reorderActionMode?.finish()

                    this.locked = locked
                    this.listingPhotos = listingPhotos.toMutableList()

                    updateViewState()
                }
            }, Timber::e)

        // With unsaved edits the repository callback does nothing, so the restored or edited local
        // list must be drawn here.
        if (madeChanges) {
            updateViewState()
        }

        loaderDialogRelay
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe({ visible ->
                if (visible) {
                    (activity as BaseActivity).showLoader()
                } else {
                    (activity as BaseActivity).dismissLoader()
                }
            }, Timber::e)
    }

    override fun onDestroyView(view: View) {
        // Tears down everything onViewCreated built, so the next view can build fresh ones. The
        // drag manager is released before the adapter chain is detached and freed.
        Picasso.get().cancelTag(LIST_PHOTOS_REQUEST)

        dragDropManager?.release()
        dragDropManager = null

        recyclerView.itemAnimator = null
        recyclerView.adapter = null

        WrapperAdapterUtils.releaseAll(wrappedAdapter)
        wrappedAdapter = null
        adapter = null

        super.onDestroyView(view)
    }

    override fun onDestroy() {
        // Clean up if the screen is being closed without saving changes.
        if (!awaitingExternalResult && activity?.isFinishing == true) {
            // When this runs on a finish after a successful save, madeChanges is false, so the
            // saved LOCAL files are kept.
            cameraPhotoFile?.delete()
            cameraPhotoFile = null

            // Saved local photos show from their files until the server has processed them.
            if (madeChanges) listingPhotos.filter { it.source == ListingPhotoSource.LOCAL }
                .forEach { File(it.url.path ?: throw NullPointerException()).delete() }
        }

        super.onDestroy()
    }

    /**
     * Returning true consumes the back press while edits are unsaved. Choosing discard finishes
     * the activity, which leads to the file cleanup in onDestroy. Returning false lets the router
     * handle back as usual.
     */
    override fun handleBack(): Boolean {
        if (madeChanges) {
            AlertDialog.Builder(activity!!)
                .setTitle(R.string.photo_gallery_back_alert_title)
                .setMessage(R.string.photo_gallery_back_alert_message)
                .setNegativeButton(R.string.photo_gallery_back_alert_cancel_button, null)
                .setPositiveButton(R.string.photo_gallery_back_alert_discard_button) { _, _ ->
                    activity?.finish()
                }
                .show()

            return true
        }

        return false
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The key is always written in onSaveInstanceState, so !! holds after a save-and-restore
        // cycle. With madeChanges restored as true, onAttach shows this list instead of the
        // repository's.
        listingPhotos = savedInstanceState.getParcelableArrayList(STATE_LISTING_PHOTOS)!!
        madeChanges = savedInstanceState.getBoolean(STATE_MADE_CHANGES)

        savedInstanceState.getString(STATE_CAMERA_PHOTO_FILE_PATH)?.let {
            cameraPhotoFile = File(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The cast holds because every value assigned to listingPhotos comes from mutableListOf,
        // toMutableList or getParcelableArrayList, and each of these yields an ArrayList.
        outState.putParcelableArrayList(STATE_LISTING_PHOTOS, listingPhotos as ArrayList<out Parcelable>)
        outState.putBoolean(STATE_MADE_CHANGES, madeChanges)

        cameraPhotoFile?.let { file ->
            outState.putString(STATE_CAMERA_PHOTO_FILE_PATH, file.path)
        }
    }

    override fun onPhotoClick(listingPhoto: ListingPhoto) {
        if (blockIfLocked()) {
            return
        }

        openPhotoDetail(listingPhoto)
    }

    /**
     * Only delete mode reacts to a selection. In reorder mode a long press belongs to the drag
     * manager, and outside both modes nothing happens.
     */
    override fun onPhotoSelected(listingPhoto: ListingPhoto) {
        if (blockIfLocked()) {
            return
        }

        when {
            isDeleteModeActive() -> adapter?.toggleSelection(listingPhoto)
            isReorderModeActive() -> Unit
        }
    }

    /**
     * orderMap maps photo id to new position, and every photo id must be present or !! throws. For
     * example, {7→1, 9→0} gives photo 9 order 0, and the sort in updateViewState moves it first.
     * madeChanges is not set here; it is set only when Apply is tapped in ReorderModeCallback.
     */
    override fun onOrderChanged(orderMap: Map<Long, Int>) {
        listingPhotos = listingPhotos
            .map { it.copy(order = orderMap[it.id]!!) }
            .toMutableList()

        updateViewState()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO_PERMISSION -> {
                // Only CAMERA is requested under this code, so the first result decides. An empty
                // array, as on a cancelled request, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    Toast.makeText(
                        applicationContext,
                        R.string.photo_gallery_camera_permission_denied,
                        Toast.LENGTH_LONG
                    ).show()

                    cameraPhotoFile?.delete()
                    cameraPhotoFile = null
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared first, so onDestroy can clean up again whatever the result.
        awaitingExternalResult = false

        when (requestCode) {
            REQUEST_CODE_PICK_MULTIPLE_PHOTOS -> {
                if (resultCode == RESULT_OK && data != null) {
                    // A single pick arrives in data.data and a multiple pick in clipData. A
                    // non-null clipData is assumed when data.data is null.
                    if (data.data != null) {
                        addPickedPhotos(listOf(data.data!!))
                    } else {
                        val uris = List(data.clipData!!.itemCount) { index ->
                            data.clipData!!.getItemAt(index).uri
                        }

                        addPickedPhotos(uris)
                    }
                }
            }

            REQUEST_CODE_TAKE_PHOTO -> {
                if (resultCode == RESULT_OK) {
                    // The camera app wrote into cameraPhotoFile through its content URI. The
                    // resize step is given a plain file URI for the same file.
                    addPickedPhotos(listOf(Uri.fromFile(cameraPhotoFile)))
                } else {
                    cameraPhotoFile?.delete()
                    cameraPhotoFile = null
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun appendPhotos(newListingPhotos: List<ListingPhoto>) {
        // When every picked photo failed to resize nothing is appended, and nothing has changed.
        if (newListingPhotos.isNotEmpty()) madeChanges = true

        // The new photos continue numbering after the current ones. With 3 existing photos and 2
        // new ones, they get orders 3 and 4, because mapIndexed finishes reading
        // listingPhotos.size before addAll grows the list.
        listingPhotos.addAll(newListingPhotos.mapIndexed { index, photo ->
            photo.copy(order = listingPhotos.size + index)
        })

        updateViewState()

        // The camera temp file is deleted after every append, whether or not this batch came from
        // the camera.
        cameraPhotoFile?.delete()
        cameraPhotoFile = null
    }

    fun replacePhoto(listingPhoto: ListingPhoto) {
        madeChanges = true

        // The photo's order is used as the list index, so it relies on each order matching its
        // position, which the renumbering on delete and save keeps. The screen is not redrawn
        // here; the next onAttach redraws it because madeChanges is now true.
        listingPhotos[listingPhoto.order] = listingPhoto
    }

    private fun addPickedPhotos(uris: List<Uri>) {
        // For example, 48 photos plus 3 picked gives 51, so the alert reports 48 photos and 2 free
        // slots. FadeChangeHandler(false) keeps this controller's view in place under the resize
        // dialog.
        if (listingPhotos.size + uris.size > 50) {
            showTooManyPhotosAlert()
        } else {
            router.pushController(
                RouterTransaction.with(
                    ResizePhotosDialogController(mlsNumber, uris, this)
                )
                    .pushChangeHandler(FadeChangeHandler(false))
                    .popChangeHandler(FadeChangeHandler())
            )
        }
    }

    private fun addPhoto() {
        when {
            isDeleteModeActive() || isReorderModeActive() -> Unit
            listingPhotos.size >= 50 -> showPhotoLimitAlert()
            else -> showAddPhotoSheet()
        }
    }

    private fun updateViewState() {
        // Unsaved edits take precedence over the processing state in the message bar.
        when {
            madeChanges -> {
                messageLayout.setShown(true)
                messageProgressBar.setShown(false)

                messageLabel.setText(R.string.photo_gallery_changed_label)
            }

            locked -> {
                messageLayout.setShown(true)
                messageProgressBar.setShown(true)

                messageLabel.setText(R.string.photo_gallery_processing_label)
            }

            else -> {
                messageLayout.setShown(false)
                messageProgressBar.setShown(false)
            }
        }

        if (listingPhotos.size > 1) {
            // Sorting by order keeps the adapter's positions equal to the order values that
            // replacePhoto and onOrderChanged use.
            listingPhotos.sortWith(compareBy<ListingPhoto> { it.order })
        }

        adapter?.items = listingPhotos
        // The whole list is redrawn, because it may have been replaced, reordered or shortened.
        adapter?.notifyDataSetChanged()

        when {
            listingPhotos.isEmpty() -> showOnlyView(emptyLayout)
            else -> showOnlyView(recyclerView)
        }
    }

    // Keeps the last items of the list clear of the bottom sheet and slides the sheet in or out.
    private fun updateBottomSheetPadding(visible: Boolean) {
        val displayMetrics = recyclerView.resources.displayMetrics

        // For example, at density 2 the base is 16px, and with a 56px sheet shown the padding is
        // 72px. Hiding the sheet slides it down by its own height, which moves it off the bottom
        // edge.
        var bottomPadding = 8.dpToPx(displayMetrics)
        if (visible) {
            bottomPadding += bottomSheetLayout.height
        }

        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            bottomPadding
        )

        bottomSheetLayout.animate()
            .translationY(if (visible) 0f else bottomSheetLayout.height.toFloat())
            .setDuration(200)
            .start()
    }

    private fun applyViewMode(viewMode: PhotoViewMode) {
        // The action sheet is shown only in LIST mode; the selection and ordering modes use the
        // action bar instead.
        updateBottomSheetPadding(viewMode == PhotoViewMode.LIST)

        // Clearing the selection here means every delete mode starts with nothing selected and
        // leaves none behind.
        adapter?.selectedPhotos?.clear()

        // LIST uses one column; the other modes use the grid the view fits to its width.
        recyclerView.singleColumn = viewMode == PhotoViewMode.LIST
        adapter?.mode = viewMode

        updateViewState()
    }

    private fun isDeleteModeActive() = deleteActionMode != null

    private fun isReorderModeActive() = reorderActionMode != null

    /**
     * Returns true after showing the alert, so callers stop when it does.
     */
    private fun blockIfLocked() =
        if (locked) {
            AlertDialog.Builder(activity!!)
                .setMessage(R.string.photo_gallery_locked_alert_message)
                .setNegativeButton(R.string.photo_gallery_locked_alert_dismiss_button, null)
                .show()
            true
        } else {
            false
        }

    private fun showAddPhotoSheet() {
        if (blockIfLocked()) {
            return
        }

        val dialog = BottomSheetDialog(activity!!)
        val view = dialog.layoutInflater.inflate(R.layout.photo_bottom_sheet_add_photo, null)

        dialog.setContentView(view)
        // The peek height is set to the content height once the dialog is shown and measured, so
        // the whole sheet opens at once.
        dialog.setOnShowListener {
            val parent: FrameLayout = view.parent as FrameLayout
            BottomSheetBehavior.from(parent).setPeekHeight(view.height)
        }

        view.findViewById<View>(R.id.take_photo_button).setOnClickListener {
            val context = applicationContext!!

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Without an app that handles ACTION_IMAGE_CAPTURE, only a toast is shown. When
            // permission is missing, the capture continues in onRequestPermissionsResult.
            if (takePictureIntent.resolveActivity(context.packageManager) != null) {
                val permissionCheck = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                )

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CODE_TAKE_PHOTO_PERMISSION
                    )
                }
            } else {
                Toast.makeText(
                    context,
                    R.string.photo_gallery_camera_app_missing,
                    Toast.LENGTH_SHORT
                ).show()
            }

            dialog.dismiss()
        }

        view.findViewById<View>(R.id.choose_photo_button).setOnClickListener {
            // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE can return one URI or several, which
            // onActivityResult handles separately.
            val pickMultipleIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            startActivityForResult(pickMultipleIntent, REQUEST_CODE_PICK_MULTIPLE_PHOTOS)

            dialog.dismiss()
        }

        dialog.show()
    }

    private fun launchCamera() {
        // This is set before the camera opens, so onDestroy does not delete the target file or
        // LOCAL photos while the external app is in front.
        awaitingExternalResult = true

        val applicationContext = applicationContext!!

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        cameraPhotoFile = MediaStorage.createTempCacheFile(
            applicationContext, mlsNumber, "PIC", "jpg"
        )

        // FileProvider.getUriForFile throws unless this authority matches a FileProvider
        // registered by the app.
        val authority = applicationContext.packageName + ".provider"
        val photoURI = FileProvider.getUriForFile(applicationContext, authority, cameraPhotoFile!!)

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // The write grant lets the camera app write the image into the content URI.
        takePictureIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
    }

    private fun showOnlyView(view: View) {
        arrayOf<ViewGroup>(recyclerView, emptyLayout)
            .forEach { it.setShown(it == view) }
    }

    /**
     * The loader shows on subscribe and hides on success, error or disposal, because doFinally
     * covers all three.
     */
    private fun <T> applyLoaderDialogSingle(single: Single<T>): Single<T> =
        single
            .doOnSubscribe { loaderDialogRelay.accept(true) }
            .doFinally { loaderDialogRelay.accept(false) }

    private fun savePhotos() {
        // blockingFirst holds the calling thread until the repository emits, and gives an empty
        // list if the stream completes without emitting.
        val oldPhotos = photoDataManager.observePhotos(mlsNumber)
            .map { it.second }
            .blockingFirst(emptyList())

        val newPhotos = listingPhotos
            .mapIndexed { index, photo -> photo.copy(order = index) }

        applyLoaderDialogSingle(
            photoDataManager.syncPhotos(mlsNumber, mlsStatus, oldPhotos, newPhotos)
                .applyIOToUISingle()
        )
            .`as`(
                AutoDispose.autoDisposable(
                    ControllerScopeProvider.from(
                        this,
                        ControllerEvent.DESTROY
                    )
                )
            )
            .subscribe({ saved ->
                if (saved) {
                    // Clearing madeChanges before finishing makes onDestroy keep the saved LOCAL
                    // files. If saved is false, nothing changes apart from the loader hiding.
                    madeChanges = false
                    locked = true
                    updateViewState()

                    activity?.finish()
                }
            }, { error ->
                val message = error.parseNetworkErrorMessage()
                    ?: getStringOrEmpty(R.string.photo_gallery_saving_changes_failed)

                Toast.makeText(
                    applicationContext,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    private fun showDeleteTipIfNeeded() {
        if (!photoDataManager.isShowDeletingTip()) {
            return
        }

        // The flag is cleared before the dialog is shown, so the tip appears only once even if the
        // dialog is dismissed abruptly.
        photoDataManager.clearShowDeletingTip()

        AlertDialog.Builder(activity!!)
            .setTitle(R.string.photo_gallery_deleting_tip_alert_title)
            .setMessage(R.string.photo_gallery_deleting_tip_alert_message)
            .setNegativeButton(R.string.photo_gallery_deleting_tip_alert_dismiss_button, null)
            .setCancelable(false)
            .show()
    }

    private fun showPhotoLimitAlert() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.photo_gallery_count_pre_alert_title)
            .setMessage(getFormattedStringOrEmpty(R.string.photo_gallery_count_pre_alert_message, 50))
            .setNegativeButton(R.string.photo_gallery_count_pre_alert_dismiss_button, null)
            .show()
    }

    private fun showReorderTipIfNeeded() {
        if (!photoDataManager.isShowReorderingTip()) {
            return
        }

        photoDataManager.clearShowReorderingTip()

        AlertDialog.Builder(activity!!)
            .setTitle(R.string.photo_gallery_reordering_tip_alert_title)
            .setMessage(R.string.photo_gallery_reordering_tip_alert_message)
            .setNegativeButton(R.string.photo_gallery_reordering_tip_alert_dismiss_button, null)
            .setCancelable(false)
            .show()
    }

    private fun showTooManyPhotosAlert() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.photo_gallery_count_post_alert_title)
            .setMessage(
                getFormattedStringOrEmpty(
                    R.string.photo_gallery_count_post_alert_message,
                    listingPhotos.size,
                    50 - listingPhotos.size
                )
            )
            .setNegativeButton(R.string.photo_gallery_count_post_alert_dismiss_button, null)
            .show()
    }

    /**
     * The detail controller receives this controller along with the photo.
     */
    private fun openPhotoDetail(photo: ListingPhoto) {
        router.pushController(
            RouterTransaction.with(PhotoDetailsController(mlsNumber, photo, this))
                .pushChangeHandler(VerticalChangeHandler())
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    private inner class ReorderModeCallback : ActionMode.Callback {

        /**
         * Snapshot taken when the mode opens and restored unless Apply counted as a change.
         */
        private lateinit var oldListingPhotos: List<ListingPhoto>

        private var changesApplied = false

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            oldListingPhotos = listingPhotos.toList()

            applyViewMode(PhotoViewMode.ORDERING)
            dragDropManager?.setInitiateOnLongPress(true)

            mode.setTitle(R.string.photo_gallery_action_more_reordering_title)
            mode.menuInflater
                ?.inflate(R.menu.photo_controller_gallery_cab_reordering, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.menu_apply -> {
                    // onOrderChanged replaces moved photos with copies that have new order values.
                    // Those copies no longer match any snapshot entry, so the check finds a
                    // change. If nothing moved, Apply closes the mode without marking any change.
                    if (listingPhotos.filter { !oldListingPhotos.contains(it) }.isNotEmpty()) {
                        madeChanges = true
                        changesApplied = true
                    }

                    mode.finish()
                    true
                }

                else -> false
            }
        }

        /**
         * Back or the done button also end up here, and with changesApplied false the snapshot is
         * restored. Each start creates a new callback, so changesApplied never carries over.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            reorderActionMode = null
            dragDropManager?.setInitiateOnLongPress(false)

            if (!changesApplied) {
                listingPhotos = oldListingPhotos.toMutableList()
            }

            applyViewMode(PhotoViewMode.LIST)
        }
    }

    private inner class DeleteModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            applyViewMode(PhotoViewMode.SELECTION)

            mode.setTitle(R.string.photo_gallery_action_more_deleting_title)
            mode.menuInflater
                ?.inflate(R.menu.photo_controller_gallery_cab_deleting, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.menu_delete -> {
                    // With nothing selected, Delete just closes the mode.
                    val selectionIds = adapter?.selectedIds ?: emptyList()
                    if (selectionIds.isEmpty()) {
                        mode.finish()
                    } else {
                        madeChanges = true

                        // The files of selected LOCAL photos are deleted immediately, so
                        // discarding the unsaved changes later does not bring them back.
                        listingPhotos.filter { it.id in selectionIds && it.source == ListingPhotoSource.LOCAL }
                            .forEach { File(it.url.path ?: throw NullPointerException()).delete() }

                        listingPhotos = listingPhotos
                            .filter { it.id !in selectionIds }
                            .mapIndexed { index, listingPhoto -> listingPhoto.copy(order = index) }
                            .toMutableList()

                        updateViewState()
                        mode.finish()
                    }

                    true
                }

                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            deleteActionMode = null
            applyViewMode(PhotoViewMode.LIST)
        }
    }

    companion object {
        /**
         * Bundle keys for the constructor arguments.
         */
        private const val EXTRA_MLS_NUMBER = "MLS_NUMBER"
        private const val EXTRA_MLS_STATUS = "MLS_STATUS"

        /**
         * Instance-state keys used by onSaveInstanceState and onRestoreInstanceState.
         */
        private const val STATE_LISTING_PHOTOS = "STATE_LISTING_PHOTOS"
        private const val STATE_MADE_CHANGES = "STATE_MADE_CHANGES"
        private const val STATE_CAMERA_PHOTO_FILE_PATH = "STATE_CAMERA_PHOTO_FILE_PATH"

        /**
         * Tag whose Picasso requests are cancelled in onDestroyView.
         */
        private const val LIST_PHOTOS_REQUEST = "LIST_PHOTOS_REQUEST"

        /**
         * Distinct codes route results to onRequestPermissionsResult and onActivityResult.
         */
        private const val REQUEST_CODE_TAKE_PHOTO_PERMISSION = 101
        private const val REQUEST_CODE_TAKE_PHOTO = 1001
        private const val REQUEST_CODE_PICK_MULTIPLE_PHOTOS = 1002
    }
}
