/*
 * Wraps a value together with the time it was created, so callers can tell when it has expired.
 */
package com.melrerex.media_uploader.data.model

import java.util.concurrent.TimeUnit

data class Cached<T : Any?>(val item: T) {

    /**
     * Declared in the class body, so data-class equals, hashCode and toString ignore it, and
     * copy() stamps a new time.
     */
    private val timestamp: Long = System.currentTimeMillis()

    /**
     * For example, with timestamp 1000 and a duration of 5 seconds, the limit is 6000, and the
     * value counts as expired once the clock passes 6000.
     */
    fun isExpired(duration: Long, unit: TimeUnit) =
        timestamp + unit.toMillis(duration) < System.currentTimeMillis()
}
