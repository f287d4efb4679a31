/*
 * Sealed row model for TourPhotosAdapter; a Photo takes its photo's id, and the single
 * AddButtonItem uses the fixed id -4.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto

sealed class VirtualTourPhotosAdapterItem {
  abstract val id: Long

  object AddButtonItem : VirtualTourPhotosAdapterItem() {
    override val id: Long
      get() = -4
  }

  data class Photo(val virtualTourPhoto: ListingVirtualTourPhoto) : VirtualTourPhotosAdapterItem() {
    override val id: Long
      get() = virtualTourPhoto.id
  }
}
