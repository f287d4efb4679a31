/*
 * Assigns the HarRepository to DashboardController's settable dataManager field, replacing any
 * value set before.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of DashboardController for DaggerActivityComponent.
 */
object DashboardController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: DashboardController, value: HarRepository) {
        instance.dataManager = value
    }
}
