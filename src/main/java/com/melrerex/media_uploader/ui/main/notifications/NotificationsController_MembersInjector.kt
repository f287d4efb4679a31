/*
 * Hands NotificationsController its HarRepository by plain assignment to dataManager; the injector
 * keeps no state of its own.
 */
package com.melrerex.media_uploader.ui.main.notifications

import com.melrerex.media_uploader.data.HarRepository

/**
 * Sets the injected members of NotificationsController for DaggerActivityComponent.
 */
object NotificationsController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: NotificationsController, value: HarRepository) {
        instance.dataManager = value
    }
}
