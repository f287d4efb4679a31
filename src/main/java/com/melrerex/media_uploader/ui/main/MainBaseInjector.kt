package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of AboutController for DaggerActivityComponent.
 */
object MainBaseInjector {
    @JvmStatic
    fun injectUploadRepository(instance: AboutController, value: HarRepository) {
        instance.dataManager = value
    }
}
