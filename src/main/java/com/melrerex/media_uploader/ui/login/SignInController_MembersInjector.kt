/*
 * Stores the supplied HarRepository in the controller's dataManager field, overwriting any value
 * already there.
 */
package com.melrerex.media_uploader.ui.login

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of SignInController for DaggerActivityComponent.
 */
object SignInController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: SignInController, value: HarRepository) {
        instance.dataManager = value
    }
}
