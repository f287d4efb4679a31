/*
 * Sets LoginActivity's dataManager field to the given HarRepository through a static call that
 * keeps no state.
 */
package com.melrerex.media_uploader.ui.login

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of LoginActivity for DaggerActivityComponent.
 */
object LoginActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: LoginActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
