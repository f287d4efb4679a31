/*
 * Passes only IOException and its subclasses, so only I/O failures are retried.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Predicate
import java.io.IOException

object IOExceptionPredicate : Predicate<Throwable> {

    override fun test(t: Throwable) = t is IOException
}
