/*
 * Starts a camera shot when the Single is subscribed. It passes a listener that later completes
 * the Single and stores on that listener the status the start call returns.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.spherical.client.network.HttpCameraClient
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import timber.log.Timber

class PhotoShotSource(private val camera: HttpCameraClient) :
    SingleOnSubscribe<Pair<HttpCameraClient.ShotStatus?, String?>> {
    override fun subscribe(source: SingleEmitter<Pair<HttpCameraClient.ShotStatus?, String?>>) {
        Timber.d("start shooting photo")
        val listener = PhotoShotListener(
            source
        )
        listener.status = camera.takePicture(listener)
    }
}
