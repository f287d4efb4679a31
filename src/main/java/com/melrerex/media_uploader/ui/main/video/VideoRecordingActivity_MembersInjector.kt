/*
 * Writes the HarRepository into VideoRecordingActivity's repository property; a second call
 * replaces the first value without any check.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of VideoRecordingActivity for DaggerActivityComponent.
 */
object VideoRecordingActivity_MembersInjector {
    @JvmStatic
    fun injectRepository(instance: VideoRecordingActivity, value: HarRepository) {
        instance.repository = value
    }
}
