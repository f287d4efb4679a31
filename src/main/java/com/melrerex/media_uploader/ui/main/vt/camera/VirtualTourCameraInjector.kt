package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of VirtualTourCameraActivity for DaggerActivityComponent.
 */
object VirtualTourCameraInjector {
    @JvmStatic
    fun injectRepository(instance: VirtualTourCameraActivity, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraHelper(instance: VirtualTourCameraActivity, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
