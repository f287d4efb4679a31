package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of VideoRecordingActivity for DaggerActivityComponent.
 */
object VideoRecordingActivityInjector {
    @JvmStatic
    fun injectUploadRepository(instance: VideoRecordingActivity, value: HarRepository) {
        instance.repository = value
    }
}
