/*
 * Fills ListingDetailsController's three repository fields through separate static setters. Each
 * setter touches only its own field, so they can run in any order.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.data.VideoDataManager

/**
 * Sets the injected members of ListingDetailsController for DaggerActivityComponent.
 */
object ListingDetailsController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: ListingDetailsController, value: HarRepository) {
        instance.dataManager = value
    }

    /**
     * The MediaRepository lands in the field named audioDataManager.
     */
    @JvmStatic
    fun injectAudioDataManager(instance: ListingDetailsController, value: MediaRepository) {
        instance.audioDataManager = value
    }

    @JvmStatic
    fun injectVideoDataManager(instance: ListingDetailsController, value: VideoDataManager) {
        instance.videoDataManager = value
    }
}
