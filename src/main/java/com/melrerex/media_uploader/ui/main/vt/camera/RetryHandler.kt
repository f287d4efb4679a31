package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.atomic.AtomicInteger

/**
 * A new counter is made for each subscription, so every monitorCameraReadiness call gets its own
 * retry budget. Each allowed error resubscribes after RetryDelay's one-second wait; the first error
 * past the budget ends the retries, and the readiness check fails.
 */
internal object RetryHandler : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(errors: Flowable<Throwable>): Flowable<Long> {
        return errors
            .run {
                val counter = AtomicInteger()
                doOnError(RetryLogger(counter))
                    .takeWhile(RetryPredicate(counter))
                    .flatMap(RetryDelay)
            }
    }
}
