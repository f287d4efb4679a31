package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of VideoSelectorActivity for DaggerActivityComponent.
 */
object VideoSelectorActivityInjector {
    @JvmStatic
    fun injectUploadRepository(instance: VideoSelectorActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
