/*
 * Writes the CameraConnectionUtil, from this same package, into LivePreviewController's
 * cameraConnectionUtil field; no repository is injected.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

/**
 * Sets the injected members of LivePreviewController for DaggerActivityComponent.
 */
object LivePreviewController_MembersInjector {
    @JvmStatic
    fun injectCameraConnectionUtil(instance: LivePreviewController, value: CameraConnectionUtil) {
        instance.cameraConnectionUtil = value
    }
}
