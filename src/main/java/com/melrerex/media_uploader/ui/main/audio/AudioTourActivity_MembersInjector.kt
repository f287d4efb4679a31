/*
 * Assigns AudioTourActivity its MediaRepository by writing the public mediaRepository field from a
 * static JVM method.
 */
package com.melrerex.media_uploader.ui.main.audio

import com.melrerex.media_uploader.data.MediaRepository

/**
 * Sets the injected members of AudioTourActivity for DaggerActivityComponent.
 */
object AudioTourActivity_MembersInjector {
    @JvmStatic
    fun injectMediaRepository(instance: AudioTourActivity, value: MediaRepository) {
        instance.mediaRepository = value
    }
}
