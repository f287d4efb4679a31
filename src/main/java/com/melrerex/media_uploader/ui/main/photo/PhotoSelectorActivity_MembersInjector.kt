/*
 * Writes the HarRepository into PhotoSelectorActivity's repository field, which therefore has to
 * be a non-private, mutable property.
 */
package com.melrerex.media_uploader.ui.main.photo

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of PhotoSelectorActivity for DaggerActivityComponent.
 */
object PhotoSelectorActivity_MembersInjector {
    @JvmStatic
    fun injectRepository(instance: PhotoSelectorActivity, value: HarRepository) {
        instance.repository = value
    }
}
