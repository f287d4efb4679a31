/*
 * Shows a listing's virtual tour and its two link slots, and lets the user build, edit, preview,
 * publish or delete the tour and edit or clear either link. Links are fetched by loadTour when the
 * controller attaches and are cached in virtualTourLinks until something resets them to null.
 * Every change, whether from a network result or from the public reloadListing and updateLink
 * methods, first updates virtualTourLinks or virtualTour and then calls updateViews, which redraws
 * both link rows and either the tour summary or the build button. Injection in onContextAvailable
 * must happen before onAttach, because loadTour uses vtDataManager.
 */
package com.melrerex.media_uploader.ui.main.vt

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider.from
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.data.model.ListingDetails
import com.melrerex.media_uploader.data.model.ListingVirtualTour
import com.melrerex.media_uploader.data.model.VirtualTourLinks
import com.melrerex.media_uploader.data.model.VirtualTourStatus
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.main.WebViewActivity
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourBuilderController
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.applyLoaderDialogObservable
import com.melrerex.media_uploader.util.applyLoaderDialogSingle
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.squareup.picasso.Picasso
import com.uber.autodispose.AutoDispose.autoDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import jp.wasabeef.picasso.transformations.ColorFilterTransformation
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class VirtualTourDetailsController : BaseController {

    // region Fields

    @Inject
    lateinit var dataManager: HarRepository

    /**
     * Handles link fetching, link deletion, publishing and tour deletion; dataManager is used only
     * by reloadListing to refetch the whole listing.
     */
    @Inject
    lateinit var vtDataManager: VirtualTourRepository

    /**
     * Only the link fetch keeps its Disposable, so loadTour can cancel an earlier fetch before it
     * starts another; the other requests rely on AutoDispose alone.
     */
    private var loadDisposable: Disposable? = null

    /**
     * Holds the two link slots. Null means not loaded yet, or reset after the tour was deleted or
     * saved in the builder.
     */
    private var virtualTourLinks: VirtualTourLinks? = null

    /**
     * Set by reloadListing and cleared when its result arrives or on the next onAttach, which then
     * keeps the loading layout up in place of the scroll view.
     */
    private var reloadPending: Boolean = false

    // endregion

    // region Views

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    /**
     * showOnlyLayout toggles this layout and scrollView so that exactly one of them is visible.
     */
    private val loadingLayout: FrameLayout by bindView(R.id.loading_layout)
    private val scrollView: ScrollView by bindView(R.id.scroll_view)
    /**
     * Each link row contains label, url_text, preview_button and delete_button children, which
     * bindLinkRow looks up by id.
     */
    private val linkLayout1: ConstraintLayout by bindView(R.id.link_layout_1)
    private val linkLayout2: ConstraintLayout by bindView(R.id.link_layout_2)
    private val fullTooltipLayout: LinearLayout by bindView(R.id.full_tooltip_layout)
    /**
     * Visible only when the tour status is not NOT_CREATED; buildTourButton and its divider are
     * shown in the opposite case.
     */
    private val harTourLayout: ConstraintLayout by bindView(R.id.har_tour_layout)
    private val harTourStatusLabel: TextView by bindView(R.id.har_tour_status_label)
    private val harTourModifiedDateLabel: TextView by bindView(R.id.har_tour_modified_date_label)
    private val harTourPhoto: ImageView by bindView(R.id.har_tour_photo)
    private val harTourPreviewButton: TextView by bindView(R.id.har_tour_preview_button)
    private val harTourPublishButton: TextView by bindView(R.id.har_tour_publish_button)
    private val harTourEditButton: TextView by bindView(R.id.har_tour_edit_button)
    private val harTourDeleteButton: TextView by bindView(R.id.har_tour_delete_button)
    private val buildTourButtonDivider: View by bindView(R.id.build_tour_button_divider)
    private val buildTourButton: TextView by bindView(R.id.build_tour_button)

    // endregion

    // region Params

    private var listingDetails: ListingDetails

    /**
     * Used for publishing and passed to the builder, while the link and listing requests use
     * listingDetails.mlsNumber instead.
     */
    private var mlsNumber: String

    /**
     * May be null; it is passed through to the builder and to observeListingDetails.
     */
    private var mlsStatus: String?

    // endregion

    // region Computed

    private var virtualTour: ListingVirtualTour

    // endregion

    // region Constructors

    constructor(listingDetails: ListingDetails, mlsNumber: String, mlsStatus: String?) : this(
        bundleOf(
            KEY_LISTING_DETAILS to listingDetails,
            KEY_MLS_NUMBER to mlsNumber,
            KEY_MLS_STATUS to mlsStatus
        )
    )

    /**
     * Requires the listing details and MLS number entries in the bundle; if either is missing, the
     * !! throws. virtualTour starts as the listing's tour and is later replaced locally on
     * publish, delete or reload.
     */
    constructor(bundle: Bundle?) : super(bundle) {
        listingDetails = bundle?.getParcelable<ListingDetails>(KEY_LISTING_DETAILS)!!
        mlsNumber = bundle.getString(KEY_MLS_NUMBER)!!
        mlsStatus = bundle.getString(KEY_MLS_STATUS)
        virtualTour = listingDetails.virtualTour
    }

    // endregion

    // region Life Cycle

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    /**
     * loadTour runs first, so a pending reload can override whatever layout loadTour chose.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        loadTour()

        if (reloadPending) {
            reloadPending = false
            // The listing refetch is still running, so the loading layout stays up until
            // reloadListing's success shows the scroll view.
            showOnlyLayout(loadingLayout)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.vt_controller_details, container, false)
    }

    override fun onViewCreated(view: View) {
        // Setup the toolbar
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // The subtitle is formatted from the city, state and ZIP code.
        toolbar.title = listingDetails.address
        toolbar.subtitle = getFormattedStringOrEmpty(
            R.string.vt_details_subtitle,
            listingDetails.city,
            listingDetails.state,
            listingDetails.zipCode
        )

        // Setup the virtual tour button listeners
        harTourPhoto.setOnClickListener {
            // Tapping the photo opens the builder, exactly as the edit button does.
            onEditTourRequested()
        }
        harTourPreviewButton.setOnClickListener {
            // Built from the listing uid plus an appview query; isTourUrl compares slots against
            // the same address without that query.
            val url = "https://www.listings.example/3d/M${listingDetails.uid}?appview=1"
            startActivity(
                WebViewActivity.createIntent(
                    applicationContext!!,
                    getStringOrEmpty(R.string.vt_details_preview_title),
                    url,
                    showLoaderDialog = true
                )
            )
        }
        harTourPublishButton.setOnClickListener {
            publishTourOrShowError()
        }
        harTourEditButton.setOnClickListener {
            onEditTourRequested()
        }
        harTourDeleteButton.setOnClickListener {
            onDeleteTourClicked()
        }
        // The build, edit and photo taps all share one path; the builder receives the current
        // virtualTour, which is NOT_CREATED for a new tour.
        buildTourButton.setOnClickListener {
            onEditTourRequested()
        }

        // Update the view bindings
        updateViews()
    }

    // endregion

    // region Launchers

    private fun onEditTourRequested() {
        // Publishing needs a free link slot, as in publishTourOrShowError. Also true when the links
        // haven't loaded yet, since null counts as blank.
        val isPublishable = virtualTourLinks?.url1.isNullOrBlank() || virtualTourLinks?.url2.isNullOrBlank()

        // This controller is passed as the target so the builder can reach it later.
        val controller = VirtualTourBuilderController(
            targetController = this,
            listingDetails = listingDetails,
            mlsNumber = mlsNumber,
            mlsStatus = mlsStatus,
            virtualTour = virtualTour,
            isPublishable = isPublishable
        )
        val transaction = RouterTransaction.with(controller)
        // Fade transitions are used both when the builder opens and when it closes.
        transaction.pushChangeHandler(FadeChangeHandler())
        transaction.popChangeHandler(FadeChangeHandler())
        router.pushController(transaction)
    }

    private fun publishTourOrShowError() {
        // A null links object counts as blank. For example, url1 = "a" and url2 = "" means a slot
        // is open, so publishing goes ahead.
        val url1Empty = virtualTourLinks?.url1.isNullOrBlank()
        val url2Empty = virtualTourLinks?.url2.isNullOrBlank()

        if (!url1Empty && !url2Empty) {
            // Both URL's are populated already, we can't actually publish if there's no open slots
            AlertDialog.Builder(activity!!)
                .setMessage(R.string.vt_details_publish_full_dialog_message)
                .setPositiveButton(R.string.vt_details_publish_full_dialog_dismiss_button, null)
                .show()
        } else if (virtualTour.hasPhotoConnection) {
            // If we have a photo connection, we can just publish it
            publishTour()
        } else {
            // If we don't have a photo connection, warn the user before publishing
            AlertDialog.Builder(activity!!)
                .setMessage(R.string.vt_details_publish_no_connection_dialog_message)
                .setPositiveButton(R.string.vt_details_publish_no_connection_dialog_publish_button) { _, _ ->
                    publishTour()
                }
                .setNegativeButton(R.string.vt_details_publish_no_connection_dialog_dismiss_button, null)
                .show()
        }
    }

    // endregion

    // region Load Tour

    private fun loadTour() {
        // Links are fetched only while this is null, so reattaching reuses them. A refetch happens
        // after the tour is deleted or saved in the builder, which reset them to null.
        if (virtualTourLinks != null) {
            // The links are cached, so the content is revealed without any request.
            showOnlyLayout(scrollView)
            return
        }

        // Any earlier fetch still in flight is cancelled so that only one result writes
        // virtualTourLinks.
        loadDisposable.disposeIfNeeded()
        showOnlyLayout(loadingLayout)
        loadDisposable = vtDataManager.getVirtualTourLinks(listingDetails.mlsNumber)
            .applyIOToUISingle()
            .`as`(autoDisposable(from(this)))
            .subscribe({
                // The views are redrawn before the scroll view is revealed, so the new links are
                // already bound when it appears.
                virtualTourLinks = it
                updateViews()
                showOnlyLayout(scrollView)
            }, {
                // Show the error toast
                val message: String = parseNetworkErrorMessage(it)
                    ?: getStringOrEmpty(R.string.vt_details_error)
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                // On failure the content is still shown, with links null and both rows blank;
                // because links stay null, the next onAttach tries the fetch again.
                showOnlyLayout(scrollView)
            })
    }

    private fun showOnlyLayout(layout: View) {
        arrayOf(loadingLayout, scrollView).forEach {
            // Only the layout passed in is shown; every other layout in the pair is hidden.
            it.setShown(it == layout)
        }
    }

    // endregion

    // region Update Views

    private fun updateViews() {
        // Null links are bound as empty strings, which gives blank rows with no preview or delete
        // buttons.
        bindLinkRow(linkLayout1, 1, virtualTourLinks?.url1 ?: "")
        bindLinkRow(linkLayout2, 2, virtualTourLinks?.url2 ?: "")

        // azure marks an enabled publish button and azure_50 a disabled one.
        val azure = ContextCompat.getColor(applicationContext!!, R.color.azure)
        val azure50 = ContextCompat.getColor(applicationContext!!, R.color.azure_50)
        if (virtualTour.status == VirtualTourStatus.NOT_CREATED) {
            // Tour hasn't been created, show the "GO BUILD ONE" button
            harTourLayout.setShown(false)
            buildTourButtonDivider.setShown(true)
            buildTourButton.setShown(true)
            // When both slots are filled, a new tour has nowhere to publish, so the tooltip
            // appears and the build button is disabled with the lighter background. For example,
            // url1 = "a" and url2 = "" leaves the button enabled.
            if (!virtualTourLinks?.url1.isNullOrBlank() && !virtualTourLinks?.url2.isNullOrBlank()) {
                fullTooltipLayout.setShown(true)
                buildTourButton.isEnabled = false
                buildTourButton.setBackgroundResource(R.drawable.bg_rounded_2dp_sky_blue)
            } else {
                fullTooltipLayout.setShown(false)
                buildTourButton.isEnabled = true
                buildTourButton.setBackgroundResource(R.drawable.bg_rounded_2dp_azure)
            }
        } else {
            // Update the thumbnail
            Picasso.get()
                .load(virtualTour.mainPhotoUrl)
                .fit()
                .placeholder(R.drawable.placeholder_listing)
                .transform(
                    ColorFilterTransformation(
                        ResourcesCompat.getColor(resources!!, R.color.dark_54, activity?.theme)
                    )
                )
                .into(harTourPhoto)

            // Update the statuses
            if (virtualTour.status == VirtualTourStatus.EDIT) {
                // Any status other than EDIT or PUBLISHED leaves the label and publish button as
                // they were last bound.
                harTourStatusLabel.text = getStringOrEmpty(R.string.vt_details_draft_status_edit)
                harTourPublishButton.setTextColor(azure)
                harTourPublishButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_publish_azure, 0, 0, 0)
                harTourPublishButton.isEnabled = true
            } else if (virtualTour.status == VirtualTourStatus.PUBLISHED) {
                harTourStatusLabel.text = getStringOrEmpty(R.string.vt_details_draft_status_published)
                harTourPublishButton.setTextColor(azure50)
                harTourPublishButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_publish_azure_50, 0, 0, 0)
                // Once the tour is published, the publish button is greyed out and disabled.
                harTourPublishButton.isEnabled = false
            }

            // Update the Modified Date label
            val modifiedDate = virtualTour.modifiedDate?.format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
            // A null modifiedDate hides the label; otherwise the label shows the date formatted
            // with the month abbreviation, day and 12-hour time.
            if (modifiedDate != null) {
                harTourModifiedDateLabel.text =
                    getFormattedStringOrEmpty(R.string.vt_details_draft_modified_date, modifiedDate)
                harTourModifiedDateLabel.setShown(true)
            } else {
                harTourModifiedDateLabel.setShown(false)
            }

            // Show the overview layout, hide the tooltip
            fullTooltipLayout.setShown(false)
            // These four calls undo the NOT_CREATED branch's visibility in case the status has
            // changed since the last bind.
            harTourLayout.setShown(true)
            buildTourButtonDivider.setShown(false)
            buildTourButton.setShown(false)
        }
    }

    /**
     * The position, 1 or 2, selects the row title and is passed on to the bottom sheet and to the
     * delete flow.
     */
    private fun bindLinkRow(bindingLayout: ConstraintLayout, position: Int, url: String) {
        val label = bindingLayout.findViewById<TextView>(R.id.label)
        val urlText = bindingLayout.findViewById<TextView>(R.id.url_text)
        val previewButton = bindingLayout.findViewById<ImageView>(R.id.preview_button)
        val deleteButton = bindingLayout.findViewById<ImageView>(R.id.delete_button)

        val isTour = isTourUrl(url)

        // Set the link title
        label.setText(
            when (position) {
                1 -> R.string.vt_details_link_1_title
                2 -> R.string.vt_details_link_2_title
                else -> -1
            }
        )
        // The tour's own URL is dimmed to 30% alpha and cannot be tapped to edit.
        urlText.alpha = if (isTour) 0.3f else 1f
        urlText.text = url
        // If this is the tour's own url, don't let the user edit it
        if (isTour) {
            // Rows are rebound on every update, so the listener is cleared to drop one that an
            // earlier non-tour bind may have set.
            urlText.setOnClickListener(null)
        } else {
            urlText.setOnClickListener {
                // The sheet gets the slot index and the URL bound at this time, and this
                // controller as its target.
                val controller = UrlBottomSheetController(
                    targetController = this,
                    mlsNumber = listingDetails.mlsNumber,
                    index = position,
                    url = url
                )
                val transaction = RouterTransaction.with(controller)
                // Passing false keeps this controller's view in place beneath the pushed sheet.
                transaction.pushChangeHandler(HorizontalChangeHandler(false))
                transaction.popChangeHandler(HorizontalChangeHandler())
                router.pushController(transaction)
            }
        }

        // Only show the preview button if there's a value
        previewButton.setShown(url.isNotBlank())
        // The listener captures the URL from this bind; the next updateViews replaces it.
        previewButton.setOnClickListener {
            startActivity(
                WebViewActivity.createIntent(
                    applicationContext!!,
                    getStringOrEmpty(R.string.vt_details_preview_title),
                    url,
                    showLoaderDialog = true
                )
            )
        }

        // Only show the delete button if there's a value
        deleteButton.setShown(url.isNotBlank())
        // The position is passed instead of the URL, so the dialog and the request read the
        // current slot value.
        deleteButton.setOnClickListener {
            onDeleteLinkClicked(position)
        }
    }

    // endregion

    // region Delete Tour/Links

    private fun onDeleteLinkClicked(position: Int) {
        // The URL is read from state instead of the row; any position other than 1 or 2 returns
        // without showing a dialog.
        val url = when (position) {
            1 -> virtualTourLinks?.url1
            2 -> virtualTourLinks?.url2
            else -> return
        }

        val isTour = isTourUrl(url)
        val title: String
        if (isTour) {
            // A different title is used when the link is the tour's own URL, because confirming
            // also deletes the tour.
            title = getFormattedStringOrEmpty(R.string.vt_details_delete_link_dialog_title_with_tour, position)
        } else {
            title = getFormattedStringOrEmpty(R.string.vt_details_delete_link_dialog_title, position)
        }

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(title)
        builder.setMessage(R.string.vt_details_delete_link_dialog_message)
        builder.setPositiveButton(R.string.vt_details_delete_link_dialog_delete_button) { dialog, _ ->
            // Dismiss the confirmation dialog
            dialog.dismiss()
            // The confirmation dialog is dismissed before the request starts, so only the loader
            // dialog is shown during the request.
            deleteLink(position)
        }
        builder.setNegativeButton(R.string.vt_details_delete_link_dialog_cancel_button, null)
        builder.show()
    }

    private fun onDeleteTourClicked() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.vt_details_delete_tour_dialog_title)
        builder.setMessage(R.string.vt_details_delete_tour_dialog_message)
        builder.setPositiveButton(R.string.vt_details_delete_tour_dialog_delete_button) { dialog, _ ->
            // Dismiss the confirmation dialog
            dialog.dismiss()
            // The tour is deleted only after the user confirms.
            doDeleteVirtualTour()
        }
        builder.setNegativeButton(R.string.vt_details_delete_tour_dialog_cancel_button, null)
        builder.show()
    }

    /**
     * The returned Disposable is not kept; AutoDispose ends the subscription with the controller.
     */
    @SuppressLint("CheckResult")
    private fun deleteLink(position: Int) {
        // Get the url
        val url = when (position) {
            1 -> virtualTourLinks?.url1
            2 -> virtualTourLinks?.url2
            else -> return
        }

        // Check if the url is the tour's own url
        val isTour = isTourUrl(url)

        // Make the request
        vtDataManager.deleteVirtualTourLink(listingDetails.mlsNumber, position, url.orEmpty())
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity!!)
            .`as`(autoDisposable<Any>(from(this)))
            .subscribe({
                // Set the url to blank in the virtual tour
                when (position) {
                    // Only the local copy of the slot is cleared; nothing is refetched. The
                    // request sent a null URL as an empty string.
                    1 -> virtualTourLinks = virtualTourLinks?.copy(url1 = null)
                    2 -> virtualTourLinks = virtualTourLinks?.copy(url2 = null)
                }
                updateViews()

                // If it was the tour url as well, delete the tour too
                if (isTour) {
                    // Tour deletion runs 200 ms later on the view's message queue. If the view is
                    // already gone, nothing is posted and the tour is kept.
                    view?.postDelayed(::doDeleteVirtualTour, 200)
                }
            }, {
                // Show the error dialog
                val message = parseNetworkErrorMessage(it)
                    ?: getStringOrEmpty(R.string.vt_details_delete_link_failed)
                // The error dialog offers only a dismiss button; the slot keeps its old value.
                AlertDialog.Builder(activity as Context)
                    .setMessage(message)
                    .setPositiveButton(R.string.vt_details_delete_link_dismiss_button, null)
                    .show()
            })
    }

    /**
     * As in deleteLink, only AutoDispose manages this subscription.
     */
    @SuppressLint("CheckResult")
    private fun doDeleteVirtualTour() {
        // Make the request
        vtDataManager.deleteVirtualTour(virtualTour.id)
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity!!)
            .`as`(autoDisposable<Any>(from(this)))
            .subscribe({
                // Set the Tour back to "not created", and reload the screen
                virtualTour = ListingVirtualTour.buildDefault(listingDetails.floorsCount)
                // The tour is replaced with a default built from the floor count, and the links
                // are nulled so that loadTour refetches them instead of reusing the cache.
                virtualTourLinks = null

                // Reset the state so the user can build a new one
                loadTour()
            }, {
                // Show the error toast
                val message = parseNetworkErrorMessage(it)
                    ?: getStringOrEmpty(R.string.vt_details_delete_tour_failed)
                // On failure, virtualTour and the links stay unchanged.
                Toast.makeText(applicationContext!!, message, Toast.LENGTH_LONG).show()
            })
    }

    // endregion

    // region Publishing

    private fun publishTour() {
        // The server returns the published URL, which is then placed in the first open slot.
        vtDataManager.publishVirtualTour(virtualTour.id, mlsNumber)
            .applyIOToUISingle()
            .applyLoaderDialogSingle(activity!!)
            .`as`(autoDisposable(from(this)))
            .subscribe({ url ->
                virtualTourLinks = if (virtualTourLinks?.url1.isNullOrBlank()) {
                    // Publishing fills url1 when it is blank and url2 otherwise. For example, url1
                    // = "" and url2 = "x" makes the new URL url1.
                    virtualTourLinks?.copy(url1 = url)
                } else {
                    virtualTourLinks?.copy(url2 = url)
                }

                // The status and modified time are updated only locally, with the current device
                // time, and the tour is not refetched.
                virtualTour = virtualTour.copy(
                    status = VirtualTourStatus.PUBLISHED,
                    modifiedDate = LocalDateTime.now()
                )
                updateViews()
            }, {
                // Show the error toast
                val message = parseNetworkErrorMessage(it)
                    ?: getStringOrEmpty(R.string.vt_details_publish_tour_failed)
                Toast.makeText(applicationContext!!, message, Toast.LENGTH_LONG).show()
            })
    }

    // endregion

    // region Dialog Callbacks

    fun reloadListing() {
        // Both are set before the request, so an onAttach in the meantime shows loading and
        // loadTour fetches fresh links.
        reloadPending = true
        virtualTourLinks = null
        dataManager.observeListingDetails(listingDetails.mlsNumber, mlsStatus)
            .applyIOToUIObservable()
            .applyLoaderDialogObservable(activity!!)
            .`as`(autoDisposable(from(this)))
            .subscribe({
                // The replacement listing also supplies the new virtualTour, since the builder may
                // have changed it.
                listingDetails = it
                virtualTour = listingDetails.virtualTour
                updateViews()
                // The flag is cleared before the content is shown, so a later onAttach does not
                // reopen the loading layout.
                reloadPending = false
                showOnlyLayout(scrollView)
            }, {
                // Show the error toast
                val message = parseNetworkErrorMessage(it)
                    ?: getStringOrEmpty(R.string.vt_details_delete_tour_failed)
                // On failure reloadPending stays true, and the next onAttach clears it again.
                Toast.makeText(applicationContext!!, message, Toast.LENGTH_LONG).show()
            })
    }

    /**
     * Positions other than 1 or 2 change nothing, but the views are still redrawn. With null
     * links, the copy stays null.
     */
    fun updateLink(position: Int, newUrl: String) {
        when (position) {
            1 -> virtualTourLinks = virtualTourLinks?.copy(url1 = newUrl)
            2 -> virtualTourLinks = virtualTourLinks?.copy(url2 = newUrl)
        }

        // Update the views
        updateViews()
    }

    // endregion

    // region Helpers

    private fun isTourUrl(url: String?): Boolean {
        // A null URL is treated as empty and never matches. The match is exact, so the preview
        // address with its query string does not count.
        if ((url ?: "") == "https://www.listings.example/3d/M${listingDetails.uid}") {
            return true
        }

        return false
    }

    // endregion

    companion object {
        /**
         * Bundle keys shared by the two constructors; the parameter constructor writes them and
         * the bundle constructor reads them.
         */
        private const val KEY_LISTING_DETAILS = "LISTING_DETAILS"
        private const val KEY_MLS_NUMBER = "MLS_NUMBER"
        private const val KEY_MLS_STATUS = "MLS_STATUS"
    }
}
