/*
 * Gives RegisteredCamerasController its VirtualTourRepository as vtDataManager and its
 * CameraConnectionUtil as cameraConnectionUtil. The two static writes are independent, so their
 * order is free.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of RegisteredCamerasController for DaggerActivityComponent.
 */
object RegisteredCamerasController_MembersInjector {
    @JvmStatic
    fun injectVtDataManager(instance: RegisteredCamerasController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraConnectionUtil(instance: RegisteredCamerasController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
