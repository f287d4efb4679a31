/*
 * Lets a Kotlin lambda be passed wherever an RxJava Consumer is expected.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Consumer

/**
 * Wraps a plain lambda as a Consumer; accept passes each item to it.
 */
class FunctionConsumer<I>(private val function: (I) -> Unit) : Consumer<I> {
    override fun accept(item: I) = function(item)
}
