/*
 * Gives VideoPlayerActivity its HarRepository, stored as dataManager, and its VideoDataManager
 * through two static field writes that can run in any order.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of VideoPlayerActivity for DaggerActivityComponent.
 */
object VideoPlayerActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: VideoPlayerActivity, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectVideoDataManager(instance: VideoPlayerActivity, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
