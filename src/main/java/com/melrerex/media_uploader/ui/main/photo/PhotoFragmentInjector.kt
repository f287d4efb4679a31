package com.melrerex.media_uploader.ui.main.photo

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.ListingPhotoRepository

/**
 * Sets the injected members of PhotoGalleryController for DaggerActivityComponent.
 */
object PhotoFragmentInjector {
    @JvmStatic
    fun injectUploadRepository(instance: PhotoGalleryController, value: HarRepository) {
        instance.listingDataManager = value
    }

    @JvmStatic
    fun injectRepository(instance: PhotoGalleryController, value: ListingPhotoRepository) {
        instance.photoDataManager = value
    }
}
