/*
 * Assigns the injected HarRepository to the activity's dataManager field; @JvmStatic lets Java
 * callers invoke it without going through INSTANCE.
 */
package com.melrerex.media_uploader.ui.base

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of LocationSettingsRequestActivity for DaggerActivityComponent.
 */
object LocationSettingsRequestActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: LocationSettingsRequestActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
