/*
 * Shows a newly captured spherical photo in a panorama viewer so the user can choose a viewing
 * direction, then hands it back to the hosting camera activity as a new tour photo. Arguments
 * travel in a Bundle, from which the second constructor reads the file and the starting yaw and
 * pitch. On attach the viewer resumes and Picasso loads the file into it. On detach the load is
 * cancelled and the viewer paused, and the viewer is destroyed with the view. The done menu item
 * builds the photo from the viewer's current camera angles.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.main.virtualtour.tour.EditPhotoController
import com.lespinside.simplepanorama.view.SphericalView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.apache.commons.lang3.RandomUtils
import timber.log.Timber
import java.io.File

class NewPhotoController : BaseController {

  private val toolbar: Toolbar by bindView(R.id.toolbar)
  private val sphericalView: SphericalView by bindView(R.id.spherical_view)

  private var photoFile: File
  private var photoYaw: Float = 0.toFloat()
  private var photoPitch: Float = 0.toFloat()

  /**
   * Packs the values into a Bundle so that the Bundle constructor is the one path that fills the
   * fields.
   */
  constructor(mlsNumber: String, photoFile: File, photoYaw: Float, photoPitch: Float) : this(bundleOf(
      "MLS_NUMBER" to mlsNumber,
      "PHOTO_FILE" to photoFile,
      "PHOTO_YAW" to photoYaw,
      "PHOTO_PITCH" to photoPitch
                                                                                                     )) {
  }

  constructor(args: Bundle?) : super(args) {
    // The MLS number is only checked for presence and is not stored. A null Bundle or a missing
    // value throws here.
    args!!.getString("MLS_NUMBER") ?: throw NullPointerException()
    this.photoFile = args.getSerializable("PHOTO_FILE") as File
    this.photoYaw = args.getFloat("PHOTO_YAW")
    this.photoPitch = args.getFloat("PHOTO_PITCH")
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.vt_controller_new_photo, container, false)
  }

  override fun onViewCreated(view: View) {
    toolbar.apply {
      setNavigationOnClickListener {
        activity?.onBackPressed()
      }
      inflateMenu(R.menu.vt_controller_new_photo)
      setOnMenuItemClickListener {
        return@setOnMenuItemClickListener when (it.itemId) {
          R.id.menu_done -> {
            returnPhotoToActivity()
            true
          }
          else -> {
            false
          }
        }
      }
    }
  }

  private fun returnPhotoToActivity() {
    val uri = Uri.fromFile(photoFile)
    val fileName = photoFile.name
    // Only ".jpg" is rewritten, so "pano.jpg" becomes "pano_thumb.jpg", while a name without
    // ".jpg" gives a thumbnail name equal to the file name.
    val thumbFileName = fileName.replace(".jpg", "_thumb.jpg")
    // The id is a random value from 10000 to 99998 minus the epoch milliseconds, so it is negative
    // whenever the clock is more than 99999 ms past the epoch. Yaw and pitch come from where the
    // user left the viewer's camera, not from the starting values.
    val photo = ListingVirtualTourPhoto(randomPhotoId() - System.currentTimeMillis(),
                                        "",
                                        "",
                                        1,
                                        sphericalView.camera.yaw,
                                        sphericalView.camera.pitch,
                                        0,
                                        uri,
                                        fileName,
                                        null,
                                        thumbFileName,
                                        false,
                                        true)
    Timber.d("Photo = ${photo}")
    (activity as VirtualTourCameraActivity).finishWithPhoto(photo)
  }

  private fun randomPhotoId(): Int {
    return RandomUtils.nextInt(10000, 99999)
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    // Resumes the viewer before the load starts, so the bitmap arrives in a running view.
    sphericalView.onResume()
    loadPhotoIntoView()
  }

  private fun loadPhotoIntoView() {
    sphericalView.setDefaultYaw(photoYaw)
    sphericalView.setDefaultPitch(photoPitch)

    val target = object : Target {
      override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
        Timber.e(e, "onBitmapFailed()")
        // Throws if the controller is no longer tied to an activity when the failure arrives.
        Toast.makeText(applicationContext!!,
                       R.string.vt_camera_new_photo_loading_photo_failed,
                       Toast.LENGTH_LONG).show()
      }

      override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        Timber.d("onBitmapLoaded()")
        // The load may finish after the view has left the screen. The panorama is set only while
        // the view is attached and not being torn down.
        if (!isBeingDestroyed && isAttached) {
          sphericalView.setPanorama(bitmap, true, true)
        }
      }

      override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

      }

    }
    // Holds a strong reference to the target while Picasso loads it.
    sphericalView.tag = target
    // Height 0 keeps the aspect ratio, with the width set to the texture limit. The tag must match
    // the one that onDetach cancels.
    Picasso.get()
        .load(photoFile)
        .resize(EditPhotoController.VT_TEXTURE_MAX_SIZE, 0)
        .tag("PICASSO_TAG")
        .into(target)

  }

  override fun onDestroyView(view: View) {
    // Releases the viewer along with the view, after onDetach has already paused it.
    sphericalView.onDestroy()
    super.onDestroyView(view)
  }

  override fun onDetach(view: View) {
    // Stops a pending load so the target is not called after detach. The next onAttach starts the
    // load again.
    Picasso.get().cancelTag("PICASSO_TAG")
    sphericalView.onPause()
    super.onDetach(view)
  }

}
