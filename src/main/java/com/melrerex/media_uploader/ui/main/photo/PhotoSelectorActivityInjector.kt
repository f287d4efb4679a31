package com.melrerex.media_uploader.ui.main.photo

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of PhotoSelectorActivity for DaggerActivityComponent.
 */
object PhotoSelectorActivityInjector {
    @JvmStatic
    fun injectUploadRepository(instance: PhotoSelectorActivity, value: HarRepository) {
        instance.repository = value
    }
}
