/*
 * Acts as the per-request step of a generated frame Flowable. Each call reads one MJPEG frame and
 * hands back the same stream as state for the next read.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.graphics.Bitmap
import camera.spherical.client.stream.MJpegInputStream
import io.reactivex.Emitter
import io.reactivex.functions.BiFunction
import java.io.IOException

object BitmapEmitter : BiFunction<MJpegInputStream, Emitter<Bitmap>, MJpegInputStream> {

    override fun apply(mJpegInputStream: MJpegInputStream, emitter: Emitter<Bitmap>): MJpegInputStream {
        emitter.emitBitmap(mJpegInputStream)
        return mJpegInputStream
    }

    private fun Emitter<Bitmap>.emitBitmap(mJpegInputStream: MJpegInputStream) {
        // A null frame becomes an IOException, which IOExceptionPredicate lets through for a
        // retry.
        mJpegInputStream.readFrame()
            ?.let(::onNext)
            ?: onError(IOException("null bitmap"))
    }
}
