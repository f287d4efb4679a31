/*
 * Fills VirtualTourCameraActivity's vtDataManager and cameraConnectionUtil fields by plain
 * assignment from two static methods; either may run first and neither validates its value.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of VirtualTourCameraActivity for DaggerActivityComponent.
 */
object VirtualTourCameraActivity_MembersInjector {
    @JvmStatic
    fun injectVtDataManager(instance: VirtualTourCameraActivity, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraConnectionUtil(instance: VirtualTourCameraActivity, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
