/*
 * Writes the HarRepository straight into DashboardActivity's dataManager field; @JvmStatic makes
 * this a true static method for generated Java callers.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of DashboardActivity for DaggerActivityComponent.
 */
object DashboardActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: DashboardActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
