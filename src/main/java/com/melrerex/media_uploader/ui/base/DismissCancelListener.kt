/*
 * Cancels the wrapped animator when the dialog it listens to is dismissed, so the animation stops
 * with the dialog.
 */
package com.melrerex.media_uploader.ui.base

import android.animation.ObjectAnimator
import android.content.DialogInterface

internal class DismissCancelListener(private val animator: ObjectAnimator) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        animator.cancel()
    }
}
