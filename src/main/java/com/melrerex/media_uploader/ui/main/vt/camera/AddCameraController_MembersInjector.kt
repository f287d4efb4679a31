/*
 * Stores the VirtualTourRepository in AddCameraController's vtDataManager field; nothing else on
 * the controller is touched here.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of AddCameraController for DaggerActivityComponent.
 */
object AddCameraController_MembersInjector {
    @JvmStatic
    fun injectVtDataManager(instance: AddCameraController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
