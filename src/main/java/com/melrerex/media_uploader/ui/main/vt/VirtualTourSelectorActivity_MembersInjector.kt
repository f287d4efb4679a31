/*
 * Writes the HarRepository into VirtualTourSelectorActivity's dataManager property through a
 * static method, replacing any value already set.
 */
package com.melrerex.media_uploader.ui.main.vt

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of VirtualTourSelectorActivity for DaggerActivityComponent.
 */
object VirtualTourSelectorActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: VirtualTourSelectorActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
