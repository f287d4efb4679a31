/*
 * Sets AudioPlaybackController's HarRepository and MediaRepository through two static setters.
 * Each writes one public field and never reads it back.
 */
package com.melrerex.media_uploader.ui.main.audio

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository

/**
 * Sets the injected members of AudioPlaybackController for DaggerActivityComponent.
 */
object AudioPlaybackController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: AudioPlaybackController, value: HarRepository) {
        instance.dataManager = value
    }

    /**
     * MediaRepository is stored under the name audioDataManager.
     */
    @JvmStatic
    fun injectAudioDataManager(instance: AudioPlaybackController, value: MediaRepository) {
        instance.audioDataManager = value
    }
}
