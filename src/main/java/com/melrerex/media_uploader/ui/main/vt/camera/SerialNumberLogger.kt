/*
 * Logs the serial number that readiness monitoring received and completes at once, so the
 * readiness Completable ends successfully.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.Completable
import io.reactivex.functions.Function
import timber.log.Timber

internal object SerialNumberLogger: Function<String, Completable> {
    override fun apply(it: String): Completable {
        Timber.d("Got serial number: $it")
        return Completable.complete()
    }
}
