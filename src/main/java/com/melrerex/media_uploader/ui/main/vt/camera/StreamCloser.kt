/*
 * Acts as the disposal step of the frame Flowable and closes the MJPEG stream quietly when the
 * flow ends.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.spherical.client.stream.MJpegInputStream
import io.reactivex.functions.Consumer
import okhttp3.internal.Util

object StreamCloser : Consumer<MJpegInputStream> {

    override fun accept(t: MJpegInputStream) {
        Util.closeQuietly(t)
    }
}
