package com.melrerex.media_uploader.ui.main.vt.camera

/**
 * Sets the injected members of LivePreviewController for DaggerActivityComponent.
 */
object CameraFragmentInjector {
    @JvmStatic
    fun injectCameraHelper(instance: LivePreviewController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
