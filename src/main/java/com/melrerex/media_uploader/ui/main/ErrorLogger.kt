package com.melrerex.media_uploader.ui.main

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Logs a stream's error. As the terminal error handler it keeps stream errors from reaching
 * RxJava's undeliverable-error path.
 */
internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) = Timber.e(error)
}
