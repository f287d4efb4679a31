/*
 * Sets VideoApprovalActivity's dataRepository to the HarRepository and its videoDataManager to the
 * VideoDataManager. Each setter only assigns, with no checks, so whatever value is passed is
 * stored as given.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of VideoApprovalActivity for DaggerActivityComponent.
 */
object VideoApprovalActivity_MembersInjector {
    @JvmStatic
    fun injectDataRepository(instance: VideoApprovalActivity, value: HarRepository) {
        instance.dataRepository = value
    }

    @JvmStatic
    fun injectVideoDataManager(instance: VideoApprovalActivity, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
