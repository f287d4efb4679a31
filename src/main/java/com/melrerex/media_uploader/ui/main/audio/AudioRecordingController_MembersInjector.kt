/*
 * Writes the HarRepository into AudioRecordingController's repository field; calling it again
 * simply overwrites the earlier value.
 */
package com.melrerex.media_uploader.ui.main.audio

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of AudioRecordingController for DaggerActivityComponent.
 */
object AudioRecordingController_MembersInjector {
    @JvmStatic
    fun injectRepository(instance: AudioRecordingController, value: HarRepository) {
        instance.repository = value
    }
}
