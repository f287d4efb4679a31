/*
 * Gives SplashActivity the HarRepository it reads in onCreate, by writing the public dataManager
 * field directly.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of SplashActivity for DaggerActivityComponent.
 */
object SplashActivity_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: SplashActivity, value: HarRepository) {
        instance.dataManager = value
    }
}
