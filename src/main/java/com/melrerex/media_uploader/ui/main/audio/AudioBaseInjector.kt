package com.melrerex.media_uploader.ui.main.audio

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository

/**
 * Sets the injected members of AudioPlaybackController for DaggerActivityComponent.
 */
object AudioBaseInjector {
    @JvmStatic
    fun injectUploadRepository(instance: AudioPlaybackController, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectMediaRepository(instance: AudioPlaybackController, value: MediaRepository) {
        instance.audioDataManager = value
    }
}
