package com.melrerex.media_uploader.ui.login

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of LoginActivity for DaggerActivityComponent.
 */
object LoginActivityInjector {
    @JvmStatic
    fun injectUploadRepository(instance: LoginActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
