package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of ListingDetailsController for DaggerActivityComponent.
 */
object MainHomeInjector {
    @JvmStatic
    fun injectUploadRepository(instance: ListingDetailsController, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectMediaRepository(instance: ListingDetailsController, value: MediaRepository) {
        instance.audioDataManager = value
    }

    @JvmStatic
    fun injectVideoRepository(instance: ListingDetailsController, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
