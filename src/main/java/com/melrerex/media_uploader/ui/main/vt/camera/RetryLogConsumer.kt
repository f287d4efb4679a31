/*
 * Logs a debug line for each preview error before the retry filter checks it.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Consumer
import timber.log.Timber

object RetryLogConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        Timber.d("retryWhen")
    }
}
