package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of ConnectFirstCameraController for DaggerActivityComponent.
 */
object CameraViewInjector {
    @JvmStatic
    fun injectRepository(instance: ConnectFirstCameraController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraHelper(instance: ConnectFirstCameraController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
