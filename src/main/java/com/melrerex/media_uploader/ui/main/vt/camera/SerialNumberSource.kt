/*
 * Queries the camera's device info on each subscription and emits its serial, failing on a blank
 * serial so RetryHandler retries; the host is read from the camera.host system property, else the
 * fixed default.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.osc.client.api.CameraClient
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal object SerialNumberSource : SingleOnSubscribe<String> {
    override fun subscribe(emitter: SingleEmitter<String>) {
        val deviceInfo = CameraClient(System.getProperty("camera.host", "192.168.1.1")).deviceInfo
        if (deviceInfo.serialNumber.isNotBlank()) {
            emitter.onSuccess(deviceInfo.serialNumber)
        } else {
            emitter.onError(RuntimeException("Got an invalid serial number"))
        }
    }
}
