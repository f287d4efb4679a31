package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of VideoApprovalActivity for DaggerActivityComponent.
 */
object VideoApprovalInjector {
    @JvmStatic
    fun injectUploadRepository(instance: VideoApprovalActivity, value: HarRepository) {
        instance.dataRepository = value
    }

    @JvmStatic
    fun injectVideoRepository(instance: VideoApprovalActivity, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
