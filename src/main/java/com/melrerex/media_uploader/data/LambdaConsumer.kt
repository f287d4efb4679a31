/*
 * Adapts a Kotlin lambda to RxJava's Consumer interface.
 */
package com.melrerex.media_uploader.data

import io.reactivex.functions.Consumer

internal class LambdaConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(value: T) = function.invoke(value)
}
