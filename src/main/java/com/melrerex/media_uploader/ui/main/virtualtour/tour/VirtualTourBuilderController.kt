/*
 * Hosts the screen where a listing's virtual tour is built floor by floor. The starting listing
 * and tour arrive in the argument bundle; edits are kept in a local floor list while the tour
 * stays as last loaded. Photo callbacks from the tab and editor controllers rewrite that list,
 * refresh every floor tab and queue a pager page for when this controller is shown again. Saving
 * runs as one chained Completable: camera disconnect, tour creation if the tour has no id, photo
 * save, and optional publish. After that it reloads the target details controller and pops. Back
 * navigation asks before discarding edits and disconnects the camera before leaving.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.util.applySchedulers
import com.melrerex.media_uploader.util.errorMessage
import com.melrerex.media_uploader.util.isVisible
import com.melrerex.media_uploader.util.logError
import com.melrerex.media_uploader.util.numberSuffix
import com.melrerex.media_uploader.util.setVisible
import com.melrerex.media_uploader.util.withDialog
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.data.model.ListingDetails
import com.melrerex.media_uploader.data.model.ListingVirtualTour
import com.melrerex.media_uploader.data.model.ListingVirtualTourFloor
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.data.model.VirtualTourStatus
import com.melrerex.media_uploader.ui.main.WebViewActivity
import com.melrerex.media_uploader.ui.main.vt.VirtualTourDetailsController
import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import javax.inject.Inject
import timber.log.Timber
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.BaseActivity

class VirtualTourBuilderController(args: Bundle?) : BaseController(args) {
    /**
     * Packs the listing, MLS data, tour and publish flag into the argument bundle that the primary
     * constructor reads back. It also sets the target controller, which saveChanges later casts to
     * VirtualTourDetailsController to reload the listing.
     */
    constructor(
        targetController: VirtualTourDetailsController,
        listingDetails: ListingDetails,
        mlsNumber: String,
        mlsStatus: String?,
        virtualTour: ListingVirtualTour,
        isPublishable: Boolean
    ) : this(
        bundleOf(
            ARG_LISTING_DETAILS to listingDetails,
            ARG_MLS_NUMBER to mlsNumber,
            ARG_MLS_STATUS to mlsStatus,
            ARG_TOUR to virtualTour,
            ARG_IS_PUBLISHABLE to isPublishable
        )
    ) {
        this.targetController = targetController
    }

    /**
     * Injected in onContextAvailable, so these fields must not be read before a context is
     * attached.
     */
    @Inject lateinit var dataManager: HarRepository
    @Inject lateinit var vtDataManager: VirtualTourRepository
    @Inject lateinit var cameraConnectionUtil: CameraConnectionUtil

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val doneButton: TextView by bindView(R.id.done_button)
    private val newLabel: TextView by bindView(R.id.new_label)
    private val buttonsBar: ConstraintLayout by bindView(R.id.buttons_bar)
    private val publishButton: TextView by bindView(R.id.publish_button)
    private val publishedButton: TextView by bindView(R.id.published_button)
    private val uploadChangesLabel: TextView by bindView(R.id.upload_changes_label)
    private val previewButton: TextView by bindView(R.id.preview_button)
    private val tabLayout: TabLayout by bindView(R.id.tab_layout)
    private val viewPager: ViewPager by bindView(R.id.view_pager)
    /**
     * Created in onViewCreated, so it is null until the first view exists; refreshFloorViews then
     * iterates zero pages.
     */
    private var floorAdapter: FloorPagerAdapter? = null
    /**
     * Set by every photo callback and cleared nowhere in this class; it drives the upload label,
     * the discard prompt in handleBack and the early exit in saveChanges.
     */
    private var madeChanges = false
    /**
     * Ensures the camera is launched automatically only on the first view creation, not when the
     * view is rebuilt.
     */
    private var firstRun = true
    /**
     * -1 means no page is queued; onAttach applies any other value to the pager and resets it.
     */
    private var pendingFloorIndex = -1
    /**
     * Starts as false and is serialized so accept calls from any thread are ordered; onAttach
     * turns its values into showing or dismissing the activity loader.
     */
    private val loaderDialogRelay: Relay<Boolean> = BehaviorRelay.createDefault<Boolean>(false)
        .toSerialized()

    /**
     * Every argument except the MLS status is required, and the non-null assertions throw if the
     * bundle lacks one. createTour replaces listingDetails and virtualTour after creating a tour.
     */
    private var listingDetails: ListingDetails =
        args?.getParcelable<ListingDetails>(ARG_LISTING_DETAILS)!!
    private val mlsNumber: String = args!!.getString(ARG_MLS_NUMBER)!!
    private val mlsStatus: String? = args!!.getString(ARG_MLS_STATUS)
    private var virtualTour: ListingVirtualTour =
        args!!.getParcelable<ListingVirtualTour>(ARG_TOUR)!!
    /**
     * Mutable working copy that all edits go to, while virtualTour.floors keeps the last loaded
     * photos; doSavePhotoChanges sends both so the repository can compare them.
     */
    private var floors = virtualTour.floors.toMutableList()
    private val isPublishable = args!!.getBoolean(ARG_IS_PUBLISHABLE)

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
        // Registration here is undone only by disconnectAndUnregister, which is called after a
        // successful save or after a disconnect in disconnectAndExit.
        cameraConnectionUtil.register()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.vt_controller_builder, container, false)
    }

    /**
     * Wires the buttons, then builds the pager adapter over the current floors and links the tabs
     * to it.
     */
    override fun onViewCreated(view: View) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_azure)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        doneButton.setOnClickListener { saveChanges(false) }
        publishButton.setOnClickListener { onPublishClicked() }
        previewButton.setOnClickListener {
            val title = getStringOrEmpty(R.string.vt_build_tour_preview_title)
            val url = "https://www.listings.example/3d/M${listingDetails.uid}?appview=1"
            val intent = WebViewActivity.createIntent(applicationContext!!, title, url, true)
            startActivity(intent)
        }
        updateButtons()
        floorAdapter = FloorPagerAdapter(this, floors)
        viewPager.adapter = floorAdapter
        tabLayout.setupWithViewPager(viewPager)
        // A new tour with no photos at all opens the camera after a short delay; the post
        // re-checks isDestroyed and isAttached because the controller may have been popped or
        // destroyed within those 200 ms.
        if (firstRun && virtualTour.status == VirtualTourStatus.NOT_CREATED &&
            virtualTour.floors.flatMap { it.photos }.isEmpty()) {
            view.postDelayed({
                if (!isDestroyed && isAttached) {
                    launchCamera()
                }
            }, 200L)
        }
        firstRun = false
    }

    /**
     * The result comes back in onActivityResult under REQUEST_CAMERA.
     */
    fun launchCamera() {
        val intent = VirtualTourCameraActivity.createIntent(applicationContext!!, mlsNumber)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    fun openPhotoEditor(photo: ListingVirtualTourPhoto) {
        // Photos marked deleted stay in the list but cannot be opened for editing.
        if (!photo.isDeleted) {
            val c = EditPhotoController(mlsNumber, virtualTour, photo, this)
            val t = RouterTransaction.with(c)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            router.pushController(t)
        }
    }

    fun onPhotoAdded(photo: ListingVirtualTourPhoto) {
        Timber.d("onPhotoAdded($photo)")
        madeChanges = true
        // The photo's floorPosition must match a floor; first throws NoSuchElementException
        // otherwise. The new photo is appended and the floor renumbered, so an order of 0 puts it
        // last.
        val floor = floors.first { it.position == photo.floorPosition }
        val index = floors.indexOf(floor)
        val photos = (floor.photos + photo).preparePhotos()
        floors[index] = floor.copy(photos = photos)
        refreshFloorViews()
        setCurrentFloor(floor)
    }

    fun onPhotoDeleted(photo: ListingVirtualTourPhoto) {
        Timber.d("onPhotoDeleted($photo)")
        madeChanges = true
        val floor = floors.first { it.position == photo.floorPosition }
        val index = floors.indexOf(floor)
        val photoIndex = floor.photos.indexOfFirst { it.id == photo.id }
        // An id of 0 or less is treated as a photo never saved, so it is dropped outright. A saved
        // photo is kept with isDeleted set, so the deletion is still in the edited list
        // doSavePhotoChanges sends.
        if (photo.id <= 0L) {
            val photos = (floor.photos - photo).preparePhotos()
            floors[index] = floor.copy(photos = photos)
        } else {
            val photos = floor.photos.toMutableList()
            photos[photoIndex] = photo.copy(isDeleted = true)
            floors[index] = floor.copy(photos = photos.preparePhotos())
        }
        refreshFloorViews()
        setCurrentFloor(floor)
    }

    fun onPhotoUpdated(photo: ListingVirtualTourPhoto) {
        Timber.d("onPhotoUpdated($photo)")
        madeChanges = true
        // Works on all photos across floors so that a photo whose floorPosition changed moves
        // floors. An id not found anywhere is handled as an addition. Photos are regrouped by
        // floor position, so any photo whose floorPosition matches no floor drops out of the list.
        val photos = floors.flatMap { it.photos }.toMutableList()
        if (photos.none { it.id == photo.id }) {
            onPhotoAdded(photo)
            return
        }
        photos.removeAll { it.id == photo.id }
        photos.add(photo)
        floors = floors.map { floor ->
            floor.copy(photos = photos.filter { it.floorPosition == floor.position }.preparePhotos())
        }.toMutableList()
        refreshFloorViews()
        // Uses the updated photo's floor, which is the new floor when the photo was moved.
        selectFloorOfPhoto(photo)
    }

    fun onPhotosMoved(photos: List<ListingVirtualTourPhoto>) {
        Timber.d("onPhotosMoved($photos)")
        madeChanges = true
        // The whole list replaces that floor's photos and is taken to belong to the floor of its
        // first photo; an empty list makes first throw.
        val floor = floors.first { it.position == photos.first().floorPosition }
        val index = floors.indexOf(floor)
        floors[index] = floor.copy(photos = photos.preparePhotos())
        refreshFloorViews()
        setCurrentFloor(floor)
    }

    private fun onPublishClicked() {
        // Unpublishable tours only get an alert. Otherwise publishing goes straight ahead when the
        // tour has a photo connection, and in any other case only after the user confirms the
        // dialog.
        if (!isPublishable) {
            AlertDialog.Builder(activity!!)
                .setMessage(R.string.vt_build_tour_unpublishable_alert_message)
                .setPositiveButton(R.string.vt_build_tour_unpublishable_alert_dismiss_button, null)
                .show()
            return
        }
        if (virtualTour.hasPhotoConnection) {
            saveChanges(true)
        } else {
            AlertDialog.Builder(activity!!)
                .setMessage(R.string.vt_build_tour_publish_no_connection_dialog_message)
                .setPositiveButton(
                    R.string.vt_build_tour_publish_no_connection_dialog_publish_button
                ) { _, _ -> saveChanges(true) }
                .setNegativeButton(
                    R.string.vt_build_tour_publish_no_connection_dialog_dismiss_button, null
                )
                .show()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Pushes edits made while another controller was on top into the tabs, then applies any
        // page queued by setCurrentFloor.
        refreshFloorViews()
        if (pendingFloorIndex != -1) {
            viewPager.currentItem = pendingFloorIndex
            pendingFloorIndex = -1
        }
        // Subscribed on every attach and disposed by the scope provider at the matching lifecycle
        // event, so only one subscription drives the activity loader at a time. Being a
        // BehaviorRelay, it replays its latest value on subscribe.
        loaderDialogRelay
            .`as`(AutoDispose.autoDisposable<Boolean>(ControllerScopeProvider.from(this)))
            .subscribe({ visible ->
                when (visible) {
                    true -> (activity as BaseActivity).showLoader()
                    false -> (activity as BaseActivity).dismissLoader()
                }
            }, Timber::e)
    }

    /**
     * For each pager page, takes the top controller of that page's router and hands it floors[i];
     * pages whose router has no controller yet are skipped through the safe calls.
     */
    private fun refreshFloorViews() {
        updateButtons()
        (0 until (floorAdapter?.count ?: 0)).forEach { i ->
            (floorAdapter?.getRouter(i)?.backstack?.lastOrNull()
                ?.controller() as VirtualTourTabController?)
                ?.setFloor(floors[i])
        }
    }

    private fun updateButtons() {
        // Called from photo callbacks that can run while no view exists, so it does nothing then.
        if (view != null) {
            // The new-tour label shows only for a tour not yet created with no photos, and the
            // buttons bar is shown exactly when the label is hidden.
            newLabel.setVisible(
                virtualTour.status == VirtualTourStatus.NOT_CREATED &&
                    floors.flatMap { it.photos }.isEmpty()
            )
            buttonsBar.setVisible(!newLabel.isVisible)
            publishButton.setVisible(virtualTour.status != VirtualTourStatus.PUBLISHED)
            publishedButton.setVisible(virtualTour.status == VirtualTourStatus.PUBLISHED)
            uploadChangesLabel.setVisible(madeChanges)
            previewButton.setVisible(true)
        }
    }

    /**
     * Returning true consumes the back press. With unsaved changes the dialog decides; otherwise a
     * connected camera is disconnected before leaving; otherwise the router pops normally.
     */
    override fun handleBack(): Boolean {
        if (madeChanges) {
            AlertDialog.Builder(activity!!)
                .setTitle(R.string.vt_build_tour_back_alert_title)
                .setMessage(R.string.vt_build_tour_back_alert_message)
                .setNegativeButton(R.string.vt_build_tour_back_alert_cancel_button, null)
                .setPositiveButton(R.string.vt_build_tour_back_alert_discard_button) { _, _ ->
                    disconnectAndExit()
                }
                .show()
            return true
        } else if (cameraConnectionUtil.isConnected) {
            disconnectAndExit()
            return true
        } else {
            return false
        }
    }

    private fun createTour(): Completable {
        // createVirtualTour is chained with flatMap, so its success value is ignored and only the
        // next step uses it. The listing is fetched again, and its first emission replaces
        // listingDetails and virtualTour so later steps see the new tour id.
        return vtDataManager.createVirtualTour(
            listingDetails.uid, listingDetails.officeListId, listingDetails.agentListId,
            listingDetails.listingId, listingDetails.address, listingDetails.city,
            listingDetails.state, listingDetails.zipCode
        ).flatMap { dataManager.observeListingDetails(listingDetails.mlsNumber, mlsStatus).firstOrError() }
            .doOnSuccess { listingDetails = it; virtualTour = listingDetails.virtualTour }
            .ignoreElement()
    }

    private fun saveChanges(publish: Boolean) {
        // Leaves without saving when nothing changed, unless publishing a tour that has photos.
        // For example, madeChanges false, publish true and 3 photos still runs the chain so the
        // tour is published.
        if (!madeChanges && (!publish || floors.flatMap { it.photos }.isEmpty())) {
            router.popCurrentController()
            return
        }
        var completable = if (cameraConnectionUtil.isConnected)
            cameraConnectionUtil.disconnect()
        else Completable.complete()
        // defer postpones building each later step until the one before it completes. Without it,
        // doSavePhotoChanges would read virtualTour.id before createTour has replaced the tour,
        // and would still see id 0.
        if (virtualTour.id == 0L) completable = completable.andThen(Completable.defer { createTour() })
        completable = completable.andThen(Completable.defer { doSavePhotoChanges() })
        if (publish) completable = completable.andThen(Completable.defer { publishVirtualTour() })
        completable
            .applySchedulers()
            .withDialog(activity!!)
            .`as`(
                AutoDispose.autoDisposable<Any>(
                    ControllerScopeProvider.from(this, ControllerEvent.DESTROY)
                )
            )
            .subscribe({
                // Runs only after every step in the chain has succeeded; on error the controller
                // stays open with its edits so the user can retry.
                cameraConnectionUtil.disconnectAndUnregister()
                (targetController as VirtualTourDetailsController).reloadListing()
                router.popCurrentController()
            }, { e ->
                // Falls back to a generic message when the error carries no message of its own.
                // Read before logError, which consumes the error body.
                val message = e.errorMessage()
                    ?: getStringOrEmpty(R.string.vt_build_tour_saving_changes_failed)
                e.logError()
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Pops right away when no camera is connected. Otherwise it shows the loader and pops only
     * after a successful disconnect; a failed disconnect is just logged and the screen stays.
     */
    private fun disconnectAndExit() {
        if (cameraConnectionUtil.isConnected) {
            cameraConnectionUtil.disconnect()
                .applySchedulers()
                .withLoader()
                .`as`(AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this)))
                .subscribe({
                    cameraConnectionUtil.disconnectAndUnregister()
                    router.popCurrentController()
                }, Timber::e)
        } else {
            router.popCurrentController()
        }
    }

    private fun doSavePhotoChanges(): Completable {
        // savedPhotos is the tour as last loaded, or as refreshed by createTour; editedPhotos
        // includes photos marked deleted and new photos with ids of 0 or less.
        val savedPhotos = virtualTour.floors.flatMap { it.photos }
        val editedPhotos = floors.flatMap { it.photos }
        return vtDataManager.saveChanges(virtualTour.id, savedPhotos, editedPhotos)
    }

    private fun publishVirtualTour(): Completable {
        // Only the completion of the publish call matters; its success value is dropped.
        return vtDataManager.publishVirtualTour(virtualTour.id, mlsNumber).ignoreElement()
    }

    private fun setCurrentFloor(floor: ListingVirtualTourFloor) {
        // The pager page is not changed here. The index is stored and applied in onAttach, once
        // this controller is back on top.
        // Found by position: the callers pass the floor as it was before their change.
        pendingFloorIndex = floors.indexOfFirst { it.position == floor.position }
    }

    private fun selectFloorOfPhoto(photo: ListingVirtualTourPhoto) {
        // Throws NoSuchElementException if no floor has the photo's floor position.
        val floor = floors.first { it.position == photo.floorPosition }
        setCurrentFloor(floor)
    }

    /**
     * Each page has its own child router; the adapter reads the floor list it was given at
     * construction for the page count, titles and the initial floor of each tab.
     */
    private inner class FloorPagerAdapter(
        host: Controller,
        private var floors: List<ListingVirtualTourFloor>
    ) : RouterPagerAdapter(host) {
        override fun getCount() = floors.size
        override fun configureRouter(router: Router, position: Int) {
            // Pager routers are configured again when pages return, so a root is set only once to
            // keep the existing tab controller. The tab calls back into this controller as its
            // target.
            if (!router.hasRootController())
                router.setRoot(
                    RouterTransaction.with(VirtualTourTabController(mlsNumber, floors[position])
                        .apply { targetController = this@VirtualTourBuilderController })
                )
        }
        override fun getPageTitle(position: Int): String {
            // The title is the floor's position number with its suffix, followed by "Floor", so
            // the order of the pages follows the order of the list, not the position values.
            return "${floors[position].position.numberSuffix()} Floor"
        }
    }

    /**
     * Drives the activity loader through loaderDialogRelay, so the loader appears only while this
     * controller is attached and subscribed to the relay.
     */
    private fun Completable.withLoader(): Completable {
        return doOnSubscribe { loaderDialogRelay.accept(true) }
            .doOnTerminate { loaderDialogRelay.accept(false) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only madeChanges is written here; the other fields are rebuilt from the argument bundle
        // when the controller is recreated.
        outState.putBoolean(STATE_MADE_CHANGES, madeChanges)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        madeChanges = savedInstanceState.getBoolean(STATE_MADE_CHANGES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CAMERA) {
            // A captured photo is not added at once; it goes to EditPhotoController first, which
            // is given this controller along with the photo.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val photo = data.getParcelableExtra<ListingVirtualTourPhoto>("EXTRA_NEW_PHOTO")
                if (photo != null) {
                    val c = EditPhotoController(mlsNumber, virtualTour, photo, this)
                    val t = RouterTransaction.with(c)
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                    router.pushController(t)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Sorts the photos and renumbers their order starting from 1.
    private fun List<ListingVirtualTourPhoto>.preparePhotos(): List<ListingVirtualTourPhoto> {
        // sortedWith is stable, so ties keep their incoming order. For example, orders 3, 0, 1
        // sort to 1, 3, 0 and are renumbered 1, 2, 3.
        return sortedWith(PhotoOrderComparator).mapIndexed { i, p -> p.copy(order = i + 1) }.toList()
    }

    /**
     * Stateless object, so one shared instance serves every sort.
     */
    private object PhotoOrderComparator : Comparator<ListingVirtualTourPhoto> {
        override fun compare(p1: ListingVirtualTourPhoto, p2: ListingVirtualTourPhoto): Int {
            // A photo with order 0 or less sorts after the ordered photos, so photos without an
            // assigned order go to the end in the order they came.
            return (if (p1.order <= 0) Int.MAX_VALUE else p1.order)
                .compareTo(if (p2.order <= 0) Int.MAX_VALUE else p2.order)
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to tell camera results apart; any other code
         * goes to the superclass.
         */
        private const val REQUEST_CAMERA = 1001
        private const val STATE_MADE_CHANGES = "STATE_MADE_CHANGES"
        /**
         * Bundle keys shared by the secondary constructor, which writes them, and the field
         * initializers, which read them back.
         */
        private const val ARG_LISTING_DETAILS = "LISTING_DETAILS"
        private const val ARG_MLS_NUMBER = "MLS_NUMBER"
        private const val ARG_MLS_STATUS = "MLS_STATUS"
        private const val ARG_TOUR = "VIRTUAL_TOUR"
        private const val ARG_IS_PUBLISHABLE = "IS_TOUR_PUBLISHABLE"
    }
}
