/*
 * Stores the VirtualTourRepository in EditRoomNameController's vtDataManager field; this injector
 * gives the controller no HarRepository.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of EditRoomNameController for DaggerActivityComponent.
 */
object EditRoomNameController_MembersInjector {
    @JvmStatic
    fun injectVtDataManager(instance: EditRoomNameController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
