package com.melrerex.media_uploader.ui.login

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of SignInController for DaggerActivityComponent.
 */
object LoginFragmentInjector {
    @JvmStatic
    fun injectUploadRepository(instance: SignInController, value: HarRepository) {
        instance.dataManager = value
    }
}
