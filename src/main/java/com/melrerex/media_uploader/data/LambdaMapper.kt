/*
 * Adapts a Kotlin lambda to RxJava's Function interface, with a non-null input type.
 */
package com.melrerex.media_uploader.data

import io.reactivex.functions.Function

internal class LambdaMapper<T : Any, R>(private val function: (T) -> R) : Function<T, R> {
    override fun apply(value: T): R = function.invoke(value)
}
