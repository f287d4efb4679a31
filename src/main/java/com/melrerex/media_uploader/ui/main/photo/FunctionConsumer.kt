/*
 * Wraps a Kotlin function as an RxJava Consumer that forwards each accepted value to it.
 */
package com.melrerex.media_uploader.ui.main.photo

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = function.invoke(t)
}
