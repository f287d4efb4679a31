package com.melrerex.media_uploader.ui.main

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Used as the terminal error handler, so stream errors are logged instead of reaching RxJava's
 * undeliverable-error path.
 */
internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) = Timber.e(error)
}
