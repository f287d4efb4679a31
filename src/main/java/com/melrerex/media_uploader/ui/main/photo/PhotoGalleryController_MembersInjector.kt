/*
 * Supplies PhotoGalleryController with two repositories through independent setters: the
 * HarRepository goes to listingDataManager and the ListingPhotoRepository to photoDataManager.
 */
package com.melrerex.media_uploader.ui.main.photo

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.ListingPhotoRepository

/**
 * Sets the injected members of PhotoGalleryController for DaggerActivityComponent.
 */
object PhotoGalleryController_MembersInjector {
    @JvmStatic
    fun injectListingDataManager(instance: PhotoGalleryController, value: HarRepository) {
        instance.listingDataManager = value
    }

    /**
     * Independent of the listing setter, so the two may run in either order.
     */
    @JvmStatic
    fun injectPhotoDataManager(instance: PhotoGalleryController, value: ListingPhotoRepository) {
        instance.photoDataManager = value
    }
}
