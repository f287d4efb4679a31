/*
 * Lets the user edit one virtual tour photo (floor, room name, description and the panorama's view
 * angle) and hands the result back to the VirtualTourBuilderController that opened it. Picasso
 * loads the panorama into the SphericalView, starting at the photo's stored yaw and pitch. On
 * save, a new thumbnail is made only when the photo is not uploaded yet or the angle moved. That
 * thumbnail is the GL surface copied with PixelCopy, cropped to the thumbnail frame, scaled and
 * written as a JPEG. The edited photo is kept in saved state, so a room name set through
 * setRoomName outlives recreation.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingVirtualTour
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.storage.MediaStorage
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.applyLoaderDialogSingle
import com.melrerex.media_uploader.util.getOrdinal
import com.melrerex.media_uploader.util.hideKeyboard
import com.lespinside.simplepanorama.view.SphericalView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import io.reactivex.Single
import org.apache.commons.lang3.StringUtils
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * targetController must be a VirtualTourBuilderController, because returnToBuilder and saveChanges
 * cast it to one before reporting back.
 */
class EditPhotoController : BaseController {

    private var virtualTour: ListingVirtualTour
    /**
     * Working copy of the photo: it starts from args, is replaced by setRoomName and by restored
     * state, and is the base every update is copied from.
     */
    private var virtualTourPhoto: ListingVirtualTourPhoto
    private var madeChanges = false

    /**
     * Everything is packed into args so the Bundle constructor can rebuild the same state; only
     * the target is set separately.
     */
    constructor(
        mlsNumber: String,
        virtualTour: ListingVirtualTour,
        virtualTourPhoto: ListingVirtualTourPhoto,
        targetController: VirtualTourBuilderController
    ) : this(
        bundleOf(MLS_NUMBER to mlsNumber,
            VIRTUAL_TOUR to virtualTour,
            VIRTUAL_TOUR_PHOTO to virtualTourPhoto)
    ) {
        this.targetController = targetController
    }

    /**
     * Requires non-null args holding all three keys, or `!!` throws; the MLS number is only
     * checked for presence and is not kept.
     */
    constructor(args: Bundle?) : super(args) {
        args?.getString(MLS_NUMBER)!!
        this.virtualTour = args.getParcelable(VIRTUAL_TOUR)!!
        this.virtualTourPhoto = args.getParcelable(VIRTUAL_TOUR_PHOTO)!!
    }

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val deleteButton: ImageView by bindView(R.id.delete_button)
    private val doneButton: ImageView by bindView(R.id.done_button)
    private val sphericalView: SphericalView by bindView(R.id.spherical_view)
    private val thumbnailLayout: View by bindView(R.id.thumbnail_layout)
    private val floorSpinner: Spinner by bindView(R.id.floor_spinner)
    private val roomNameText: TextView by bindView(R.id.room_name_text)
    private val descriptionText: TextView by bindView(R.id.description_text)



    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.vt_controller_edit_photo, container, false)
    }

    override fun onViewCreated(view: View) {
        toolbar.setNavigationOnClickListener {
            router.popCurrentController()
        }
        deleteButton.setOnClickListener {
            showDeleteDialog()
        }
        doneButton.setOnClickListener {
            saveChanges()
        }


        // Floor positions map to spinner rows one to one, so a row index is also an index into
        // floors.
        val floors = virtualTour.floors
        val floorSpinnerItems = floors.map {
            String.format("%s Floor", it.position.getOrdinal())
        }
        // Gives -1 when no floor has the photo's floorPosition.
        val selectedFloorIndex = floors.map {
            it.position
        }.indexOf(virtualTourPhoto.floorPosition)

        floorSpinner.adapter = ArrayAdapter(
            activity!!,
            R.layout.simple_spinner_item,
            floorSpinnerItems
        ).apply {
            setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        }
        floorSpinner.setSelection(selectedFloorIndex)

        // Passes this controller along; the chosen name comes back through setRoomName.
        roomNameText.setOnClickListener {
            val transaction = RouterTransaction.with(
                EditRoomNameController(virtualTourPhoto.name, this)
            ).apply {
                pushChangeHandler(HorizontalChangeHandler())
                popChangeHandler(HorizontalChangeHandler())
            }
            router.pushController(transaction)
        }
        roomNameText.text = virtualTourPhoto.name

        descriptionText.setText(virtualTourPhoto.description)
    }

    @SuppressLint("CheckResult")
    override fun onAttach(view: View) {
        super.onAttach(view)
        // Set again on every attach so a name changed while the room-name screen was on top is
        // shown on return.
        roomNameText.text = virtualTourPhoto.name

        sphericalView.onResume()
        // The panorama is reloaded on each attach, at the photo's stored angle.
        loadPanorama()
    }

    override fun onDetach(view: View) {
        sphericalView.onDestroy()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Cancels any pending load so the Target below cannot fire into a destroyed view.
        Picasso.get().cancelTag(PICASSO_TAG)
        sphericalView.onPause()
        descriptionText.hideKeyboard()
        super.onDestroyView(view)
    }

    /**
     * Changes only the working copy; nothing is reported until saveChanges or delete.
     */
    fun setRoomName(roomName: String) {
        virtualTourPhoto = virtualTourPhoto.copy(
            name = roomName
        )
    }

    /**
     * The edited photo replaces the one from args, so a room name set here survives the
     * controller being recreated. (View state would bring back the photo saved when
     * EditRoomNameController covered this view, undoing the name it had just set.)
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onSaveInstanceState always writes this key, so the `!!` holds for state this class
        // saved.
        virtualTourPhoto = savedInstanceState.getParcelable(STATE_VIRTUAL_TOUR_PHOTO)!!

        madeChanges = savedInstanceState.getBoolean(STATE_MADE_CHANGES)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_VIRTUAL_TOUR_PHOTO, virtualTourPhoto)
        outState.putBoolean(STATE_MADE_CHANGES, madeChanges)
    }

    /**
     * Only the positive button deletes; cancel just closes the dialog.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(activity!!)
            .setTitle(R.string.vt_build_tour_edit_photo_delete_dialog_title)
            .setPositiveButton(R.string.vt_build_tour_edit_photo_delete_dialog_delete_button) { dialog, _ ->
                dialog.dismiss()
                returnToBuilder()
            }
            .setNegativeButton(R.string.vt_build_tour_edit_photo_delete_dialog_cancel_button, null)

        builder.show()
    }

    /**
     * Reports the working copy, including any renamed room, and then leaves the screen.
     */
    private fun returnToBuilder() {
        (targetController as VirtualTourBuilderController).onPhotoDeleted(
            virtualTourPhoto
        )
        router.popCurrentController()
    }

    /**
     * Centre-crops to the thumbnail frame's measured size, then scales to THUMBNAIL_TARGET_WIDTH
     * keeping aspect. Example: a 1080x1920 bitmap with a 1000x600 frame gives x=40, y=660 and a
     * 1000x600 crop. The ratio is then 0.4, giving a 400x240 thumbnail. The frame must fit inside
     * the bitmap, or x or y goes negative and createBitmap throws. The input bitmap is recycled,
     * so callers must not use it afterwards.
     */
    private fun cropScaleAndSave(context: Context, bitmap: Bitmap, fileName: String): Uri {
        // Crop bitmap
        val w = thumbnailLayout.measuredWidth
        val h = thumbnailLayout.measuredHeight
        var x = (bitmap.width - w) / 2
        var y = (bitmap.height - h) / 2

        val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, w, h, null, true)

        // Scale bitmap
        var ratio = THUMBNAIL_TARGET_WIDTH.toFloat() / croppedBitmap.width
        val scaledBitmap = Bitmap.createScaledBitmap(
            croppedBitmap,
            THUMBNAIL_TARGET_WIDTH,
            (croppedBitmap.height * ratio).toInt(),
            true
        )

        // Clean up if they are different instances
        if (scaledBitmap != bitmap) bitmap.recycle()
        if (scaledBitmap != croppedBitmap) croppedBitmap.recycle()

        // Save
        val file = MediaStorage.createTempFileFromName(context, fileName)!!
        val out = FileOutputStream(file)
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.close()

        timber.log.Timber.d("${scaledBitmap.width}x${scaledBitmap.height} ${scaledBitmap.density}")

        return Uri.fromFile(file)
    }

    private fun saveChanges() {
        // Exact float comparison: any camera movement at all counts as a change.
        val thumbnailChanged = virtualTourPhoto.yaw != sphericalView.camera.yaw
                || virtualTourPhoto.pitch != sphericalView.camera.pitch
        timber.log.Timber.d("thumbnailChanged=$thumbnailChanged")

        // A photo not yet uploaded always gets a fresh thumbnail; otherwise the existing thumbUrl
        // is reused when the angle is unchanged.
        val thumbSingle = if (!virtualTourPhoto.isUploaded || thumbnailChanged) {
            createThumbnailSingle()
        } else {
            Single.just(virtualTourPhoto.thumbUrl)
        }
            .applyIOToUISingle()
            .applyLoaderDialogSingle(activity!!)

        // The subscription is disposed according to the controller's lifecycle scope, so a result
        // arriving after that is dropped.
        thumbSingle
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe({ thumbnailUrl ->
                val updatedPhoto = virtualTourPhoto.copy(
                    floorPosition = StringUtils.getDigits(floorSpinner.selectedItem.toString()).toIntOrNull()
                        ?: 1,
                    description = descriptionText.text.toString().trim(),
                    yaw = sphericalView.camera.yaw,
                    pitch = sphericalView.camera.pitch,
                    thumbUrl = thumbnailUrl,
                    isThumbnailUpdated = virtualTourPhoto.thumbUrl != thumbnailUrl
                )


                (targetController as VirtualTourBuilderController).onPhotoUpdated(updatedPhoto)
                router.popCurrentController()
            }, {
                // On failure the screen stays open, so the user can try saving again.
                timber.log.Timber.e(it)
                Toast.makeText(
                    applicationContext!!,
                    R.string.vt_build_tour_edit_photo_preparing_thumbnail_failed,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    /**
     * The keyboard is hidden first so it no longer covers the panorama before the view is
     * measured.
     */
    private fun createThumbnailSingle(): Single<Uri> {
        descriptionText.hideKeyboard()
        // Keeps retrying until the view has been laid out
        val ensureSphericalViewVisible = Completable.fromCallable {
            timber.log.Timber.d("width=${sphericalView.measuredWidth}, height=${sphericalView.measuredHeight}")
            if (sphericalView.measuredWidth <= 0 || sphericalView.measuredHeight <= 0) throw IOException(
                "SphericalView is not visible"
            )
        }.retryWhen { retryObservable ->
            retryObservable.filter { it is IOException }
                .delay(10, TimeUnit.MILLISECONDS)

        }

        // Runs only after the size check because of delaySubscription, so the bitmap matches a
        // non-zero view size. PixelCopy reports back on its own HandlerThread, and disposing quits
        // that thread.
        return Single.create<Bitmap> { emitter ->
            val handlerThread = HandlerThread("PixelCopier")
            handlerThread.start()

            val handler = Handler(handlerThread.looper)

            emitter.setCancellable { handlerThread.quitSafely() }

            val bitmap = Bitmap.createBitmap(
                sphericalView.measuredWidth,
                sphericalView.measuredHeight,
                Bitmap.Config.ARGB_8888
            )

            PixelCopy.request(
                sphericalView.getGLSurfaceView(),
                bitmap,
                PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        emitter.onSuccess(bitmap)
                    } else {
                        emitter.onError(RuntimeException("PixelCopy Failed: $copyResult"))
                    }
                },
                handler
            )
        }
            .delaySubscription(ensureSphericalViewVisible)
            .doOnSuccess {
                timber.log.Timber.d("${it.width}x${it.height} ${it.density}")
            }
            .map {
                // Uses the photo's thumbFileName, so repeated saves of one photo go to the
                // same-named temp file.
                cropScaleAndSave(applicationContext!!, it, virtualTourPhoto.thumbFileName)
            }
    }

    private fun loadPanorama() {
        // Defaults are set before loading so the view opens at the saved angle, the same values
        // saveChanges compares against.
        sphericalView.setDefaultYaw(virtualTourPhoto.yaw)
        sphericalView.setDefaultPitch(virtualTourPhoto.pitch)

        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                timber.log.Timber.e(e, "onBitmapFailed()")
                Toast.makeText(
                    applicationContext!!,
                    R.string.vt_build_tour_edit_photo_loading_photo_failed,
                    Toast.LENGTH_LONG
                ).show()

            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                timber.log.Timber.d("onBitmapLoaded()")
                // The load can finish after the view left, so the panorama is set only while
                // attached and not destroyed.
                if (!isDestroyed && isAttached) {
                    sphericalView.setPanorama(bitmap, true, true)
                }
            }
        }
        // Picasso holds targets weakly; storing it on the view keeps it from being collected
        // before the load finishes.
        sphericalView.tag = target

        Picasso.get()
            .load(virtualTourPhoto.url)
            .resize(VT_TEXTURE_MAX_SIZE, 0)
            .tag(PICASSO_TAG)
            .into(target)
    }

    companion object {
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val VIRTUAL_TOUR = "VIRTUAL_TOUR"
        private const val VIRTUAL_TOUR_PHOTO = "VIRTUAL_TOUR_PHOTO"
        private const val STATE_VIRTUAL_TOUR_PHOTO = "STATE_VIRTUAL_TOUR_PHOTO"
        private const val STATE_MADE_CHANGES = "STATE_MADE_CHANGES"
        private const val PICASSO_TAG = "PICASSO_TAG"

        /**
         * Width in pixels of saved thumbnails; height follows the crop's aspect ratio.
         */
        private const val THUMBNAIL_TARGET_WIDTH = 400
        const val VT_TEXTURE_MAX_SIZE = 2048
    }
}
