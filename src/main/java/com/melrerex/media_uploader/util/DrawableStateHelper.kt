/*
 * Clears a drawable's state set so it draws with no states; null is ignored.
 */
package com.melrerex.media_uploader.util

import android.graphics.drawable.Drawable

object DrawableStateHelper {
    private val EMPTY_STATE = intArrayOf()

    fun applyEmptyState(drawable: Drawable?) {
        drawable?.let {
            it.setState(EMPTY_STATE)
        }
    }
}
