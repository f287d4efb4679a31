/*
 * Copies the HarRepository into the controller's dataManager field. As an object with a @JvmStatic
 * method, it is called statically and holds no state.
 */
package com.melrerex.media_uploader.ui.login

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of ForgotPasswordController for DaggerActivityComponent.
 */
object ForgotPasswordController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: ForgotPasswordController, value: HarRepository) {
        instance.dataManager = value
    }
}
