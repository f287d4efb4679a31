/*
 * Adapts a no-argument Kotlin function into a Runnable that calls it when run.
 */
package com.melrerex.media_uploader.ui.main.vt

private class FunctionRunnable(private val function: () -> Unit): Runnable {
    override fun run() {
        function()
    }
}
