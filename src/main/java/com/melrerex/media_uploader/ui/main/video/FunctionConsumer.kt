/*
 * Adapts a Kotlin function that takes one nullable value into an RxJava Consumer, discarding the
 * function's result.
 */
package com.melrerex.media_uploader.ui.main.video

import io.reactivex.functions.Consumer

private class FunctionConsumer(private val function: (Any?) -> Any): Consumer<Any?> {
    override fun accept(arg: Any?) {
        function(arg)
    }
}
