/*
 * Gives VirtualTourDetailsController both repositories, HarRepository as dataManager and
 * VirtualTourRepository as vtDataManager, by separate static writes that need no particular order.
 */
package com.melrerex.media_uploader.ui.main.vt

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of VirtualTourDetailsController for DaggerActivityComponent.
 */
object VirtualTourDetailsController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: VirtualTourDetailsController, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectVtDataManager(instance: VirtualTourDetailsController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
