/*
 * Filters editor actions so that a stream reacts only to the keyboard's Done key; for example,
 * IME_ACTION_NEXT tests false. The INSTANCE is stateless and can be shared.
 */
package com.melrerex.media_uploader.ui.login

import android.view.inputmethod.EditorInfo
import io.reactivex.functions.Predicate

/**
 * Lets through only IME_ACTION_DONE; every other editor action id is dropped.
 */
internal class DoneActionFilter : Predicate<Int> {

    override fun test(actionId: Int): Boolean {
        return actionId == EditorInfo.IME_ACTION_DONE
    }

    companion object {
        val INSTANCE = DoneActionFilter()
    }
}
