package com.melrerex.media_uploader.ui.main.vt.camera

/**
 * Wraps a plain lambda as an f.a.g0.g_2; g passes each item to it.
 */
class FunctionConsumer2<I>(private val function: (I) -> Unit) : f.a.g0.g_2<I> {
    override fun g(item: I) = function(item)
}
