/*
 * Acts as the initial-state supplier of the frame Flowable. On every subscription, retries
 * included, it builds a new camera client and opens a new live-preview MJPEG stream.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.spherical.client.network.HttpCameraClient
import camera.spherical.client.stream.MJpegInputStream
import timber.log.Timber
import java.util.concurrent.Callable

object LiveViewStreamCallable : Callable<MJpegInputStream> {

    override fun call(): MJpegInputStream {
        Timber.d("start Live view")
        val camera = HttpCameraClient(System.getProperty("camera.host", "192.168.1.1"))
        return MJpegInputStream(camera.getLivePreview())
    }
}
