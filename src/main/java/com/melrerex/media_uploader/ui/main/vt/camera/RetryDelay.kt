/*
 * Maps every retry signal to a one-second timer, so each resubscription waits one second
 * regardless of the error.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

internal object RetryDelay: Function<Throwable, Flowable<Long>> {
    override fun apply(it: Throwable): Flowable<Long> {
        return Flowable.timer(1, TimeUnit.SECONDS)
    }
}
