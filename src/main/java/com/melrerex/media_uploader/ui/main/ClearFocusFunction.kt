/*
 * Clears a view's focus; used as the search-click listener.
 */
package com.melrerex.media_uploader.ui.main

import android.view.View

internal object ClearFocusFunction : (View) -> Unit {
    override fun invoke(view: View) = view.clearFocus()
}
