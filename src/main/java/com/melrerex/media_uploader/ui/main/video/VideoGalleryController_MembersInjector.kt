/*
 * Fills VideoGalleryController's harRepository and videoDataManager fields, one static method per
 * field. Neither setter depends on the other having run.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of VideoGalleryController for DaggerActivityComponent.
 */
object VideoGalleryController_MembersInjector {
    @JvmStatic
    fun injectHarRepository(instance: VideoGalleryController, value: HarRepository) {
        instance.harRepository = value
    }

    @JvmStatic
    fun injectVideoDataManager(instance: VideoGalleryController, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
