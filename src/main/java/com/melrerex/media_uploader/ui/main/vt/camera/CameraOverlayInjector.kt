package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of AddCameraController for DaggerActivityComponent.
 */
object CameraOverlayInjector {
    @JvmStatic
    fun injectRepository(instance: AddCameraController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
