/*
 * Stores the HarRepository in PhotoDetailsController's repository field; the static method lets
 * Java code call it without INSTANCE.
 */
package com.melrerex.media_uploader.ui.main.photo

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of PhotoDetailsController for DaggerActivityComponent.
 */
object PhotoDetailsController_MembersInjector {
    @JvmStatic
    fun injectRepository(instance: PhotoDetailsController, value: HarRepository) {
        instance.repository = value
    }
}
