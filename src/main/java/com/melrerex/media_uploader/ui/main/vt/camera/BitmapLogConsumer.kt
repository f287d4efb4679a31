/*
 * Logs each preview frame's width, height and density as it passes down the stream.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.graphics.Bitmap
import io.reactivex.functions.Consumer
import timber.log.Timber

object BitmapLogConsumer : Consumer<Bitmap> {

    override fun accept(t: Bitmap) {
        Timber.d("got Bitmap: ${t.width}x${t.height} ${t.density}")
    }
}
