package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

/**
 * Each preview error is logged and then checked with IOExceptionPredicate before the stream
 * resubscribes. The stream resubscribes on the io scheduler, as it first did: its blocking frame
 * reads would otherwise hold a computation thread that sample's timer may need.
 */
object RetryWhenFunction : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(t: Flowable<Throwable>): Publisher<*> {
        return t.doOnNext(RetryLogConsumer)
            .filter(IOExceptionPredicate)
            .delay(100, TimeUnit.MILLISECONDS, Schedulers.io())
    }
}
