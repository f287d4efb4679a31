/*
 * Assigns the HarRepository to VideoSelectorActivity's dataManager field through one static method
 * that Java can call as is.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of VideoSelectorActivity for DaggerActivityComponent.
 */
object VideoSelectorActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: VideoSelectorActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
