/*
 * Shows the media screen for one listing as a Conductor controller. It loads listing details for
 * an MLS number, then fills the toolbar and the virtual tour, photo, video and audio sections from
 * them, and opens the screens that edit each kind of media. onAttach subscribes to the repository
 * relay and starts a load. Each emitted ListingDetails is kept in listingDetails and, while the
 * view is attached, drawn by renderListingDetails, which calls the four bind methods in turn.
 * Pull-to-refresh and some relay emissions reload through the same loadListingDetails, and the
 * delete dialogs call the repositories and report failures with a toast.
 */
package com.melrerex.media_uploader.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.data.model.ListingDetails
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.main.audio.AudioTourActivity
import com.melrerex.media_uploader.ui.main.photo.PhotoSelectorActivity
import com.melrerex.media_uploader.ui.main.video.VideoApprovalActivity
import com.melrerex.media_uploader.ui.main.video.VideoPlayerActivity
import com.melrerex.media_uploader.ui.main.video.VideoSelectorActivity
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.extractYoutubeId
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.shown
import com.squareup.picasso.Picasso
import com.uber.autodispose.AutoDispose

import io.reactivex.disposables.Disposable
import javax.inject.Inject
import jp.wasabeef.picasso.transformations.ColorFilterTransformation
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

/**
 * Built either from an MLS number with an optional status and abort flag, or from the Bundle those
 * values are stored in, so the router can rebuild it from its args. The injected fields are set in
 * onContextAvailable, and the load, relay and delete code all read them.
 */
class ListingDetailsController : BaseController {
    /**
     * Supplies the details observable used by loadListingDetails and the relay that onAttach
     * listens to.
     */
    @Inject
    lateinit var dataManager: HarRepository

    /**
     * Used only by the video delete dialog, for rejectVideo or deleteVideo.
     */
    @Inject
    lateinit var videoDataManager: VideoDataManager

    /**
     * Used only by the audio delete dialog, for deleteAudio.
     */
    @Inject
    lateinit var audioDataManager: MediaRepository

    /**
     * Bound views come from the listing_details_controller layout inflated in createView. The
     * render and bind methods touch them, so those run from onAttach or from load callbacks
     * guarded by isAttached.
     */
    private val toolbar by bindView<Toolbar>(R.id.toolbar)
    private val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private val loadingLayout by bindView<FrameLayout>(R.id.loading_layout)
    private val scrollView by bindView<NestedScrollView>(R.id.scroll_view)
    private val virtualToursLayout by bindView<ConstraintLayout>(R.id.virtual_tours_layout)
    private val virtualToursAddLayout by bindView<FrameLayout>(R.id.virtual_tours_add_layout)
    private val photosLayout by bindView<ConstraintLayout>(R.id.photos_layout)
    private val photosEditButton by bindView<ImageView>(R.id.photos_edit_button)
    private val photo by bindView<ImageView>(R.id.photo)
    private val photosAddLayout by bindView<FrameLayout>(R.id.photos_add_layout)
    private val photosPreviewLayout by bindView<FrameLayout>(R.id.photos_preview_layout)
    private val photosCountLabel by bindView<TextView>(R.id.photos_count_label)
    private val videoLayout by bindView<ConstraintLayout>(R.id.video_layout)
    private val videoEditButton by bindView<ImageView>(R.id.video_edit_button)
    private val videoDeleteButton by bindView<ImageView>(R.id.video_delete_button)
    private val videoPhoto by bindView<ImageView>(R.id.video_photo)
    private val videoAddLayout by bindView<FrameLayout>(R.id.video_add_layout)
    /**
     * For each video status, bindVideoSection shows at most one of the add, uploading, processing,
     * pending approval, completed and error layouts, after hiding all of them first.
     */
    private val videoProcessingLayout by bindView<LinearLayout>(R.id.video_processing_layout)
    private val videoProcessingProgressBar by bindView<MaterialProgressBar>(R.id.video_processing_progress_bar)
    private val videoPendingApprovalLayout by bindView<FrameLayout>(R.id.video_pending_approval_layout)
    private val videoUploadingLayout by bindView<LinearLayout>(R.id.video_uploading_layout)
    private val videoUploadingProgressBar by bindView<MaterialProgressBar>(R.id.video_uploading_progress_bar)
    private val videoCompletedLayout by bindView<FrameLayout>(R.id.video_completed_layout)
    private val videoPlayIcon by bindView<ImageView>(R.id.video_play_icon)
    private val videoDateLabel by bindView<TextView>(R.id.video_date_label)
    private val previewOnHarButton by bindView<TextView>(R.id.preview_on_har_button)
    private val videoErrorLayout by bindView<LinearLayout>(R.id.video_error_layout)
    private val audioLayout by bindView<ConstraintLayout>(R.id.audio_layout)
    private val audioDeleteButton by bindView<ImageView>(R.id.audio_delete_button)
    private val audioPhoto by bindView<ImageView>(R.id.audio_photo)
    private val audioAddLayout by bindView<FrameLayout>(R.id.audio_add_layout)
    private val audioCompletedLayout by bindView<FrameLayout>(R.id.audio_completed_layout)
    private val audioPlayIcon by bindView<ImageView>(R.id.audio_play_icon)

    /**
     * The current details load. It is replaced on every loadListingDetails call and disposed in
     * onDestroy. The relay subscriber also reads it to tell whether a first load has been started.
     */
    private var loadDisposable: Disposable? = null
    /**
     * The relay subscription. It is set in each onAttach and disposed in the matching onDetach.
     */
    private var changeDisposable: Disposable? = null

    /**
     * Latest details received, or null before the first successful load. renderListingDetails
     * draws nothing while it is null, so the loading layout set in onAttach stays visible.
     */
    private var listingDetails: ListingDetails? = null

    /**
     * Read from the args Bundle. The !! in the Bundle constructor throws if the key is missing, so
     * every path that builds this controller must supply it.
     */
    private val mlsNumber: String
    /**
     * May be null. It is passed unchanged to the details load and to the photo and virtual tour
     * selectors.
     */
    private val mlsStatus: String?
    private var abortOnFirstFailure: Boolean

    /**
     * Looked up on every read, so it only finds the item after onViewCreated has inflated the
     * toolbar menu.
     */
    private val toolbarMenuPreview: MenuItem
        get() = toolbar.menu.findItem(R.id.menu_preview)

    /**
     * Falls back to 0 as the maximum duration when no details are held. Its only callers are click
     * listeners set by bindVideoSection, which runs only once details exist.
     */
    private fun openVideoSelector() {
        startActivity(
                VideoSelectorActivity.launcher.createIntent(
                        applicationContext!!,
                        mlsNumber,
                        listingDetails?.videoMaxDuration ?: 0))
    }

    /**
     * These keys must match the ones the Bundle constructor reads. A null mlsStatus is stored as a
     * null string, and getString returns null for it again.
     */
    constructor(mlsNumber: String, mlsStatus: String? = null, abortOnFirstFailure: Boolean = false) : this(bundleOf(
            "MLS_NUMBER" to mlsNumber,
            "MLS_STATUS" to mlsStatus,
            "ABORT_ON_FIRST_FAILURE" to abortOnFirstFailure))

    /**
     * Both construction paths end here. getBoolean gives false when the abort key is absent.
     */
    constructor(args: Bundle) : super(args) {
        mlsNumber = args.getString("MLS_NUMBER")!!
        mlsStatus = args.getString("MLS_STATUS")
        abortOnFirstFailure = args.getBoolean("ABORT_ON_FIRST_FAILURE")
        Timber.d("MLS# %s | mlsStatus: %s | abortOnFirstFailure: %s", mlsNumber, mlsStatus, abortOnFirstFailure)
    }

    /**
     * Starts a fresh details load and drops the earlier subscription, so only the newest load
     * updates the screen. The observable may emit more than once, and each value replaces
     * listingDetails. For example, if the controller is opened with abortOnFirstFailure true and
     * the first request fails, the user sees the error toast and the controller is popped. The
     * same failure after a successful emission only shows the toast.
     */
    private fun loadListingDetails() {
        loadDisposable?.let { disposeIfNeeded(it) }
        loadDisposable = dataManager
                .observeListingDetails(mlsNumber, mlsStatus)
                .applyIOToUIObservable()
                .subscribe({
                    // Stored even when isAttached is false, so a later call to renderListingDetails can
                    // draw it without another load.
                    listingDetails = it

                    // The redraw and the refresh spinner both need the view, so they are skipped
                    // while detached. onAttach redraws from the stored value later.
                    if (isAttached) {
                        renderListingDetails()
                        swipeRefreshLayout.isRefreshing = false
                    }

                    // Cleared after the first successful emission, so later failures, such as a
                    // pull-to-refresh error, only show the toast instead of running popCurrentController().
                    abortOnFirstFailure = false
                }, {
                    Timber.e(it)
                    Toast.makeText(applicationContext, R.string.listing_details_error, Toast.LENGTH_SHORT).show()

                    // Stops the spinner on error as well, otherwise a failed pull-to-refresh would
                    // leave it running.
                    if (isAttached) {
                        swipeRefreshLayout.isRefreshing = false
                    }

                    if (abortOnFirstFailure) {
                        // Reached only while no load has succeeded since this controller was
                        // created, because the first success clears the flag for good.
                        router.popCurrentController()
                    }
                })
    }

    /**
     * Hides the whole section and sets no listeners when audio is not editable. Otherwise it picks
     * one of two states by whether an audio URL exists. With a URL it shows the delete button and
     * the completed card over a placeholder image. Without one it shows the add card and clears
     * the image. Both card listeners are set on every call and capture this call's details.
     */
    private fun bindAudioSection(details: ListingDetails) {
        if (!details.audioEditable) {
            audioLayout.shown = false
            return
        } else {
            audioLayout.shown = true
        }

        // toggle the state of delete button & completed layout
        if (details.audio?.url != null) {
            audioDeleteButton.shown = true
            audioPhoto.setImageResource(R.drawable.placeholder_audio)
            audioAddLayout.shown = false
            audioCompletedLayout.shown = true
        } else {
            audioDeleteButton.shown = false
            audioPhoto.setImageDrawable(null)
            audioAddLayout.shown = true
            audioCompletedLayout.shown = false
        }

        // Deletion goes through a confirmation dialog rather than calling the repository directly.
        audioDeleteButton.setOnClickListener {
            showAudioDeleteDialog()
        }

        audioAddLayout.setOnClickListener {
            // false opens the audio screen to add a recording; the next listener passes true for an
            // existing one.
            startActivity(AudioTourActivity.createIntent(applicationContext!!, details.mlsNumber, false))
        }

        audioCompletedLayout.setOnClickListener {
            startActivity(AudioTourActivity.createIntent(applicationContext!!, details.mlsNumber, true))
        }
    }

    /**
     * Only wires the add card. Nothing here hides virtualToursLayout or shows existing tours, and
     * the selector receives the whole details object together with the MLS number and status.
     */
    private fun bindVirtualToursSection(details: ListingDetails) {
        virtualToursAddLayout.setOnClickListener {
            startActivity(VirtualTourSelectorActivity.createIntent(applicationContext!!, details, mlsNumber, mlsStatus))
        }
    }

    /**
     * Hides the section when photos are not editable. The first photo acts as the hero image,
     * darkened with the dark_54 color filter. The image is cleared when there is no first photo or
     * it has no URL. Every tap target below opens the same photo selector.
     */
    private fun bindPhotosSection(details: ListingDetails) {
        if (!details.photosEditable) {
            photosLayout.shown = false
            return
        } else {
            photosLayout.shown = true
        }

        val photos = details.photos

        // hero photo
        val heroPhoto = photos.firstOrNull()

        if (heroPhoto != null) {
            if (heroPhoto.url != null) {
                // The transparent placeholder keeps the area empty while the image loads instead
                // of showing a stale picture.
                Picasso
                        .get()
                        .load(heroPhoto.url)
                        .centerCrop()
                        .fit()
                        .transform(ColorFilterTransformation(
                                ResourcesCompat.getColor(resources!!, R.color.dark_54, activity?.theme)))
                        .placeholder(ColorDrawable(Color.TRANSPARENT))
                        .into(photo)
            } else {
                photo.setImageDrawable(null)
            }
        } else {
            photo.setImageDrawable(null)
        }

        val photoSelectorAction: () -> Unit = {
            startActivity(PhotoSelectorActivity.newIntent(applicationContext!!, mlsNumber, mlsStatus))
        }

        photo.setOnClickListener { photoSelectorAction() }
        // Edit and preview follow photos.isNotEmpty() and the add card follows isEmpty(), so the
        // add card is shown exactly when the other two are hidden.
        photosEditButton.shown = photos.isNotEmpty()
        photosEditButton.setOnClickListener { photoSelectorAction() }
        photosAddLayout.shown = photos.isEmpty()
        photosAddLayout.setOnClickListener { photoSelectorAction() }
        photosPreviewLayout.shown = photos.isNotEmpty()
        photosPreviewLayout.setOnClickListener { photoSelectorAction() }

        // Counts only REMOTE photos, while the visibility above counts every photo. For example,
        // three photos with one REMOTE show the preview and build the label for a count of 1, and
        // photos that are all non-remote give a count of 0.
        val photoCount = photos.filter { it.source == ListingPhotoSource.REMOTE }.count()
        photosCountLabel.text = getPluralStringOrEmpty(R.plurals.listing_details_photo_count, photoCount, photoCount)
    }

    /**
     * Hides the section when video is not editable. Otherwise it resolves a video URL, using the
     * video object first and then the details' videoUrl. It then builds a thumbnail and shows one
     * layout per status, with its buttons and tap actions. A status matched by no branch leaves
     * every layout hidden.
     */
    private fun bindVideoSection(details: ListingDetails) {
        if (!details.videoEditable) {
            videoLayout.shown = false
            return
        } else {
            videoLayout.shown = true
        }

        val video = details.video
        val videoUrl = video?.url ?: details.videoUrl

        // attempt to extract the YouTube ID
        val videoId = videoUrl?.toString().extractYoutubeId()

        val screenshotUrl = when {
            !videoId.isNullOrEmpty() -> "https://img.youtube.com/vi/%s/hqdefault.jpg".format(videoId).toUri()
            else -> video?.screenshot ?: details.videoScreenshotUrl
        }

        val url = when {
            // show nothing with placeholder for new/uploading/processing/error videos
            listOf(
                    ListingVideoStatus.NEW,
                    ListingVideoStatus.UPLOADING,
                    ListingVideoStatus.PROCESSING,
                    ListingVideoStatus.ERROR).contains(details.videoStatus) -> null
            // otherwise load normal screenshot
            else -> screenshotUrl
        }

        // With a null url Picasso shows only the slate placeholder. Otherwise the thumbnail is
        // darkened with the same dark_54 filter as the hero photo.
        Picasso
                .get()
                .load(url)
                .centerCrop()
                .fit()
                .transform(ColorFilterTransformation(
                        ResourcesCompat.getColor(resources!!, R.color.dark_54, activity?.theme)))
                .placeholder(ColorDrawable(ResourcesCompat.getColor(resources!!, R.color.slate, activity?.theme)))
                .into(videoPhoto)

        // reset all the layout shows
        videoEditButton.shown = false
        videoDeleteButton.shown = false
        videoAddLayout.shown = false
        videoUploadingLayout.shown = false
        videoProcessingLayout.shown = false
        videoPendingApprovalLayout.shown = false
        videoCompletedLayout.shown = false
        previewOnHarButton.shown = false
        videoErrorLayout.shown = false
        // The date is cleared as well, so moving away from APPROVED or COMPLETED does not leave an
        // old date on screen.
        videoDateLabel.text = null

        when {
            details.videoStatus == ListingVideoStatus.NEW -> {
                // show video add button
                videoAddLayout.shown = true
                // openVideoSelector reads videoMaxDuration from the stored listingDetails at tap
                // time, not from this call's details.
                videoAddLayout.setOnClickListener {
                    openVideoSelector()
                }
            }
            details.videoStatus == ListingVideoStatus.UPLOADING -> {
                // show uploading progress layout
                videoUploadingLayout.shown = true
                // Progress is treated as a fraction scaled to percent. For example, uploadProgress
                // 0.42 gives 42 out of 100, and toInt truncates, so 0.999 shows 99.
                videoUploadingProgressBar.max = 100
                videoUploadingProgressBar.progress = (details.uploadProgress * 100).toInt()
            }
            // While processing, the user can delete but cannot edit or open the video.
            details.videoStatus == ListingVideoStatus.PROCESSING -> {
                // show processing progress layout
                videoDeleteButton.shown = true
                videoDeleteButton.setOnClickListener {
                    // The status captured here decides in the dialog whether the video is rejected
                    // or deleted.
                    showVideoDeleteDialog(details.videoStatus)
                }
                videoProcessingLayout.shown = true
            }
            details.videoStatus == ListingVideoStatus.PENDING_APPROVAL -> {
                // show video preview / approval layout
                videoEditButton.shown = true
                videoEditButton.setOnClickListener {
                    openVideoSelector()
                }
                videoDeleteButton.shown = true
                videoDeleteButton.setOnClickListener {
                    showVideoDeleteDialog(details.videoStatus)
                }
                videoPendingApprovalLayout.shown = true
                // A YouTube ID opens the approval screen. Otherwise the streaming URL opens the
                // player. With neither, the tap does nothing.
                videoPendingApprovalLayout.setOnClickListener {
                    when {
                        videoId != null -> {
                            startActivity(
                                    VideoApprovalActivity
                                            .launcher
                                            .createIntent(applicationContext!!,
                                                    mlsNumber,
                                                    videoId,
                                                    details.videoClips.isNotEmpty(),
                                                    details.videoMaxDuration))
                        }
                        details.videoStreamingUrl != null -> {
                            startActivity(
                                    VideoPlayerActivity
                                            .launcher
                                            .createIntent(applicationContext!!,
                                                    mlsNumber,
                                                    details.address,
                                                    details.videoStreamingUrl,
                                                    details.videoStatus,
                                                    details.videoClips.isNotEmpty(),
                                                    details.videoMaxDuration
                                            ))
                        }
                    }
                }
            }
            // Both statuses share the completed card, the created-date label and the button that
            // opens the listing's share URL.
            details.videoStatus == ListingVideoStatus.APPROVED || details.videoStatus == ListingVideoStatus.COMPLETED -> {
                // show video preview / complete layout
                videoEditButton.shown = true
                videoEditButton.setOnClickListener {
                    openVideoSelector()
                }
                videoDeleteButton.shown = true
                videoDeleteButton.setOnClickListener {
                    showVideoDeleteDialog(details.videoStatus)
                }
                videoCompletedLayout.shown = true
                videoCompletedLayout.setOnClickListener {
                    when {
                        videoId != null -> {
                            // Opens the video in the standalone YouTube player at time 0, with
                            // autoplay on and lightbox mode off.
                            startActivity(YouTubeStandalonePlayer.createVideoIntent(activity!!,
                                    "YOUR_YOUTUBE_API_KEY",
                                    videoId,
                                    0,
                                    true,
                                    false))
                        }
                        // Without a YouTube ID, the streaming URL is played in the app's own
                        // player, which also gets the status and whether clips exist.
                        details.videoStreamingUrl != null -> {
                            startActivity(
                                    VideoPlayerActivity
                                            .launcher
                                            .createIntent(applicationContext!!,
                                                    mlsNumber,
                                                    details.address,
                                                    details.videoStreamingUrl,
                                                    details.videoStatus,
                                                    details.videoClips.isNotEmpty(),
                                                    details.videoMaxDuration
                                            ))
                        }
                    }
                }

                // Gives null when there is no video or no created date, which leaves the label
                // empty. The pattern MMM dd, yyyy produces a short month name, a two-digit day and
                // a four-digit year, and the result is inserted into the label string.
                videoDateLabel.text = video?.createdDate?.let {
                    getFormattedStringOrEmpty(
                            R.string.listing_details_video_date_label,
                            it.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")))
                }

                previewOnHarButton.shown = true
                previewOnHarButton.setOnClickListener {
                    // shareUrl goes straight to an ACTION_VIEW intent, so whichever app handles
                    // that URI opens it.
                    startActivity(Intent(Intent.ACTION_VIEW, details.shareUrl))
                }
            }
            // ERROR keeps edit and delete so a new video can be picked or the failed one removed.
            // No thumbnail is loaded for this status.
            details.videoStatus == ListingVideoStatus.ERROR -> {
                videoEditButton.shown = true
                videoEditButton.setOnClickListener {
                    openVideoSelector()
                }
                videoDeleteButton.shown = true
                videoDeleteButton.setOnClickListener {
                    showVideoDeleteDialog(details.videoStatus)
                }
                videoErrorLayout.shown = true
            }
            // old clips
            details.videoStatus == ListingVideoStatus.OLD -> {
                videoDeleteButton.shown = true
                videoDeleteButton.setOnClickListener {
                    showVideoDeleteDialog(details.videoStatus)
                }
                videoCompletedLayout.shown = true
                // Unlike the approved branch, OLD falls back to the video object's own url instead
                // of videoStreamingUrl, and it offers no edit button.
                videoCompletedLayout.setOnClickListener {
                    when {
                        videoId != null -> {
                            startActivity(YouTubeStandalonePlayer.createVideoIntent(activity!!,
                                    "YOUR_YOUTUBE_API_KEY",
                                    videoId,
                                    0,
                                    true,
                                    false))
                        }
                        video?.url != null -> {
                            startActivity(
                                    VideoPlayerActivity
                                            .launcher
                                            .createIntent(applicationContext!!,
                                                    mlsNumber,
                                                    details.address,
                                                    video.url,
                                                    details.videoStatus,
                                                    details.videoClips.isNotEmpty(),
                                                    details.videoMaxDuration
                                            ))
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while listingDetails is null, so the loading layout stays up. Otherwise it
     * fills the toolbar, hides the preview item for incomplete or coming-soon listings, binds
     * every section, and then swaps the loading layout for the scroll view.
     */
    private fun renderListingDetails() {
        listingDetails?.let { details ->
            toolbar.title = details.address
            toolbar.subtitle = getFormattedStringOrEmpty(R.string.listing_details_subtitle,
                    details.city,
                    details.state,
                    details.zipCode
            )
            toolbarMenuPreview.isVisible = !details.isIncompleteOrComingSoon

            bindVirtualToursSection(details)
            bindPhotosSection(details)
            bindVideoSection(details)
            bindAudioSection(details)

            showOnlyLayout(scrollView)
        }
    }

    /**
     * Shows the given layout and hides the other of the pair. A view that is not loadingLayout or
     * scrollView hides both.
     */
    private fun showOnlyLayout(view: View) {
        val layouts = arrayOf<FrameLayout>(loadingLayout, scrollView)

        layouts
                .forEach { it.shown = it == view }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Passes false for attachToRoot because Conductor adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.listing_details_controller, container, false)
    }

    /**
     * Wires the toolbar and refresh handlers once per created view. The menu is inflated here so
     * that toolbarMenuPreview can find its item.
     */
    override fun onViewCreated(view: View) {
        toolbar.setNavigationOnClickListener {
            // back is pressed
            router.popCurrentController()
        }

        toolbar.inflateMenu(R.menu.listing_details_controller)

        toolbar.setOnMenuItemClickListener {
            when {
                it.itemId == R.id.menu_preview -> {
                    // open the listing's share URL in a browser
                    startActivity(Intent(Intent.ACTION_VIEW, listingDetails?.shareUrl))

                    // Returning true marks the preview click as handled, and other items fall
                    // through with false.
                    true
                }
                else -> false
            }
        }

        // The preview item stays hidden until renderListingDetails decides from loaded details.
        toolbarMenuPreview.isVisible = false

        swipeRefreshLayout.setOnRefreshListener {
            loadListingDetails()
        }
    }

    /**
     * Every attach shows the loading layout, immediately draws any details kept from an earlier
     * load, and starts a fresh load.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        changeDisposable = dataManager
                .relay
                .startWith(Any())
                .subscribe {
                    // On attach and on every relay emission, cancels the notification whose tag is
                    // this MLS number and whose id is 1001.
                    NotificationManagerCompat.from(applicationContext!!).cancel(mlsNumber, 1001)

                    // The relay starts with one synthetic emission, so this runs once as soon as
                    // onAttach subscribes. Before the first load, loadDisposable is still null and
                    // nothing reloads here; the loadListingDetails() call below starts that load
                    // instead. On a later onAttach both are set, so a reload starts here and that
                    // call then disposes it and starts another.
                    if (listingDetails != null && loadDisposable != null) {
                        loadListingDetails()
                    }
                }

        // Order matters: the loading layout goes up first, and the render call right after
        // replaces it only when details are already held.
        showOnlyLayout(loadingLayout)

        renderListingDetails()
        loadListingDetails()
    }

    /**
     * Sets the dark status bar color on every entering change, push or pop. Nothing here restores
     * it on exit.
     */
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeStarted(changeHandler, changeType)

        if (changeType.isEnter) {
            activity?.window?.statusBarColor = ContextCompat.getColor(applicationContext!!, R.color.dark)
        }
    }

    /**
     * Injection happens once an activity exists. The cast means that hosting this controller in an
     * activity that is not a BaseActivity throws.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onDestroy() {
        // The running load is disposed before super.onDestroy(), so its callbacks do not touch this
        // controller afterwards.
        loadDisposable?.let { disposeIfNeeded(it) }

        super.onDestroy()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Disposes the relay subscription made in onAttach. Each onAttach creates a new one, so without this,
        // earlier subscribers would keep cancelling notifications and reloading.
        changeDisposable?.let { disposeIfNeeded(it) }
    }

    /**
     * Only the positive button deletes. The delete request runs with a loader dialog and is bound
     * to this controller's lifecycle through AutoDispose. Success has an empty handler, and an
     * error toasts the parsed network message, or the default audio failure string when none can
     * be parsed.
     */
    private fun showAudioDeleteDialog() {
        val builder =
                AlertDialog
                        .Builder(activity!!)
                        .setTitle(R.string.listing_details_audio_delete_dialog_title)
                        .setMessage(R.string.listing_details_audio_delete_dialog_message)
                        .setNegativeButton(R.string.listing_details_audio_delete_dialog_cancel_button, null)
                        .setPositiveButton(R.string.listing_details_audio_delete_dialog_delete_button) { _, _ ->
                            audioDataManager
                                    .deleteAudio(mlsNumber)
                                    .applyIOToUICompletable()
                                    .applyLoaderDialogCompletable(activity)
                                    .`as`(AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this)))
                                    .subscribe({

                                    }, {
                                        Toast.makeText(applicationContext,
                                                it.parseNetworkErrorMessage()
                                                        ?: getStringOrEmpty(R.string.listing_details_audio_delete_failed),
                                                Toast.LENGTH_SHORT)
                                                .show()
                                    })
                        }

        builder.show()
    }

    /**
     * Follows the audio dialog's flow, but the action depends on the status captured when the
     * button was bound. PENDING_APPROVAL rejects the video, and every other status deletes it.
     * Errors toast the parsed message or the default video failure string.
     */
    private fun showVideoDeleteDialog(status: ListingVideoStatus) {
        val builder =
                AlertDialog
                        .Builder(activity!!)
                        .setTitle(R.string.listing_details_video_delete_dialog_title)
                        .setMessage(R.string.listing_details_video_delete_dialog_message)
                        .setNegativeButton(R.string.listing_details_video_delete_dialog_cancel_button, null)
                        .setPositiveButton(R.string.listing_details_video_delete_dialog_delete_button) { _, _ ->
                            when (status) {
                                // Both branches return the value that the scheduling, loader and
                                // AutoDispose calls below are chained onto.
                                ListingVideoStatus.PENDING_APPROVAL -> videoDataManager.rejectVideo(mlsNumber)
                                else -> videoDataManager.deleteVideo(mlsNumber)
                            }
                                    .applyIOToUICompletable()
                                    .applyLoaderDialogCompletable(activity)
                                    .`as`(AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this)))
                                    .subscribe({

                                    }, {
                                        Toast.makeText(applicationContext,
                                                it.parseNetworkErrorMessage()
                                                        ?: getStringOrEmpty(R.string.listing_details_video_delete_failed),
                                                Toast.LENGTH_SHORT)
                                                .show()
                                    })
                        }

        builder.show()
    }
}
