package com.melrerex.media_uploader.ui.main.virtualtour.tour

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of EditRoomNameController for DaggerActivityComponent.
 */
object VtHelperViewInjector {
    @JvmStatic
    fun injectRepository(instance: EditRoomNameController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
