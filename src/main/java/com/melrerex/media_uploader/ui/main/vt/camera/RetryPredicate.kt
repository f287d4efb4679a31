package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Predicate
import java.util.concurrent.atomic.AtomicInteger

internal class RetryPredicate constructor(
    private val counter: AtomicInteger
): Predicate<Throwable> {
    override fun test(it: Throwable): Boolean {
        // Lets errors through while fewer than 10 have passed. For example, the 11th error sees
        // counter 10 and ends the retries.
        return counter.getAndIncrement() < 10
    }
}
