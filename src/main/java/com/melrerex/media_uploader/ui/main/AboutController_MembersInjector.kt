/*
 * Assigns the given HarRepository to the controller's dataManager field; @JvmStatic exposes it as
 * a plain static method.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of AboutController for DaggerActivityComponent.
 */
object AboutController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: AboutController, value: HarRepository) {
        instance.dataManager = value
    }
}
