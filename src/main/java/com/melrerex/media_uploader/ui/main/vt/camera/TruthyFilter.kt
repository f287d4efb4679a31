/*
 * Passes only true values; disconnect() uses it to wait for internet.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import io.reactivex.functions.Predicate

internal object TruthyFilter: Predicate<Boolean> {
    override fun test(it: Boolean): Boolean = it
}
