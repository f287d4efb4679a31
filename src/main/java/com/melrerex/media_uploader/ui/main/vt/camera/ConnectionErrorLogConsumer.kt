package com.melrerex.media_uploader.ui.main.vt.camera

import com.melrerex.media_uploader.util.logNetworkError
import io.reactivex.functions.Consumer

/**
 * Error handler for the camera Wi-Fi and Wi-Fi name relays. It only logs the error.
 */
object ConnectionErrorLogConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        logNetworkError(t)
    }
}
