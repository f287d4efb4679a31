/*
 * Sets ConnectFirstCameraController's vtDataManager and cameraConnectionUtil through two
 * independent static setters. CameraConnectionUtil needs no import because it sits in this same
 * package.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of ConnectFirstCameraController for DaggerActivityComponent.
 */
object ConnectFirstCameraController_MembersInjector {
    @JvmStatic
    fun injectVtDataManager(instance: ConnectFirstCameraController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraConnectionUtil(instance: ConnectFirstCameraController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
