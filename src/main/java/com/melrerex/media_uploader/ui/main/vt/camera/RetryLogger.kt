/*
 * Logs the current value of the counter it is given; it only reads it, while RetryPredicate
 * increments the same counter.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Consumer
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

internal class RetryLogger constructor(
    private val counter: AtomicInteger
): Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.d("counter: $counter")
    }
}
