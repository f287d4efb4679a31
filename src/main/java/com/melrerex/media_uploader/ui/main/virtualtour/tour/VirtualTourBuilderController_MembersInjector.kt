/*
 * Supplies VirtualTourBuilderController with three dependencies, each through its own static
 * setter. The HarRepository goes to dataManager, the VirtualTourRepository to vtDataManager and
 * the CameraConnectionUtil to cameraConnectionUtil. The setters only assign, so they can run in
 * any order, and repeat calls overwrite.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil

/**
 * Sets the injected members of VirtualTourBuilderController for DaggerActivityComponent.
 */
object VirtualTourBuilderController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: VirtualTourBuilderController, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectVtDataManager(instance: VirtualTourBuilderController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }

    @JvmStatic
    fun injectCameraConnectionUtil(instance: VirtualTourBuilderController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
