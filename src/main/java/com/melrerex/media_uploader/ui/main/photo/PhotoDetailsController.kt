/*
 * Shows one listing photo with an editable description and passes the edited copy back to the
 * gallery controller. The three-argument constructor packs the MLS number and photo into the args
 * bundle. That way the Bundle constructor, which Conductor uses when it recreates the controller,
 * can restore listingPhoto, and the gallery is kept as the target controller. Injection happens in
 * onContextAvailable and the views are filled in onViewCreated. The keyboard is shown on attach
 * and hidden on destroy, when the image load is also cancelled.
 */
package com.melrerex.media_uploader.ui.main.photo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.viewbinding.bindView
import com.github.chrisbanes.photoview.PhotoView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.hideKeyboard
import com.melrerex.media_uploader.util.showKeyboard
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import javax.inject.Inject

class PhotoDetailsController : BaseController {

    @Inject
    lateinit var repository: HarRepository

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val saveButton: TextView by bindView(R.id.save_button)
    private val photo: PhotoView by bindView(R.id.photo)
    private val descriptionText: EditText by bindView(R.id.description_text)

    private lateinit var listingPhoto: ListingPhoto

    constructor(
        mlsNumber: String,
        listingPhoto: ListingPhoto,
        targetController: PhotoGalleryController
    ) : this(
        bundleOf(
            "MLS_NUMBER" to mlsNumber,
            "LISTING_PHOTO" to listingPhoto
        )
    ) {
        setTargetController(targetController)
    }

    constructor(args: Bundle?) : super(args) {
        // The MLS number is only checked for presence and is not stored. A missing number or photo
        // throws NullPointerException.
        if (args?.getString("MLS_NUMBER") == null) throw NullPointerException()

        listingPhoto = args.getParcelable<ListingPhoto>("LISTING_PHOTO") ?: throw NullPointerException()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.photo_controller_details, container, false)
    }

    override fun onViewCreated(view: View) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_azure)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        saveButton.setOnClickListener {
            saveChanges()
        }

        // Zoom stays off until Picasso reports a successful load, and if the load fails it stays
        // off.
        photo.isZoomable = false
        Picasso.get().load(listingPhoto.url)
            .centerInside()
            .fit()
            .placeholder(R.drawable.placeholder_listing)
            .into(photo, object : Callback.EmptyCallback() {
                override fun onSuccess() {
                    // Only enable zooming while the controller still has its view
                    this@PhotoDetailsController.view?.let {
                        photo.isZoomable = true
                    }
                }
            })

        descriptionText.setText(listingPhoto.description)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        descriptionText.requestFocus()

        // The keyboard is requested only while the controller has an application context, which it
        // lacks once detached from its activity.
        applicationContext?.let {
            showKeyboard(descriptionText)
        }
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onDestroyView(view: View) {
        // Cancelling the pending load stops Picasso from delivering into this PhotoView after the
        // view is destroyed.
        Picasso.get()
            .cancelRequest(photo)

        hideKeyboard(view)

        super.onDestroyView(view)
    }

    private fun saveChanges() {
        // copy keeps every other field of the photo. Only the trimmed description changes, so a
        // whitespace-only entry is saved as an empty description.
        val changedDetails = listingPhoto.copy(
            description = descriptionText.text.toString().trim()
        )

        (targetController as PhotoGalleryController).replacePhoto(changedDetails)

        // The gallery is updated before the pop, so it already holds the edited photo when it is
        // shown again. The cast above throws if the target is anything else.
        router.popCurrentController()
    }
}
