/*
 * Turns the camera's shot callbacks into a Single. Object-change events record the latest file id,
 * completion emits the stored status and file id as a pair, and an error message becomes a
 * RuntimeException.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.spherical.client.network.CameraEventListener
import camera.spherical.client.network.HttpCameraClient
import io.reactivex.SingleEmitter
import timber.log.Timber

class PhotoShotListener(private val emitter: SingleEmitter<Pair<HttpCameraClient.ShotStatus?, String?>>) :
    CameraEventListener {

    var status: HttpCameraClient.ShotStatus? = null

    var fileId: String? = null

    override fun onCheckStatus(checked: Boolean) {
        Timber.d("onCheckStatus($checked)")
    }

    override fun onCompleted() {
        Timber.d("onCompleted()")
        emitter.onSuccess(Pair(status, fileId))
    }

    override fun onError(message: String?) {
        emitter.onError(RuntimeException(message))
    }

    override fun onObjectChanged(objectId: String?) {
        Timber.d("onObjectChanged($objectId)")
        // Each new event overwrites the previous one, so the last object id reported is the one
        // emitted.
        fileId = objectId
    }

}
