package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of VideoGalleryController for DaggerActivityComponent.
 */
object VideoFragmentInjector {
    @JvmStatic
    fun injectUploadRepository(instance: VideoGalleryController, value: HarRepository) {
        instance.harRepository = value
    }

    @JvmStatic
    fun injectVideoRepository(instance: VideoGalleryController, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
