/*
 * Gives activities a shared loading overlay and their dependency component. showLoader builds a
 * translucent dialog whose spinner view rotates continuously and keeps it in loaderDialog, and
 * dismissLoader closes it. onDestroy calls dismissLoader, so the overlay is closed when the
 * activity is destroyed. component is created on first use from the application's AppComponent, so
 * injection happens after super.onCreate, as DashboardActivity does.
 */
package com.melrerex.media_uploader.ui.base

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import com.melrerex.media_uploader.MyApplication
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.di.component.DaggerActivityComponent

/**
 * Base activity providing a full-screen, non-cancelable spinner dialog and a lazily built Dagger
 * activity component.
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    /**
     * Holds the most recent loader so that dismissLoader and the next showLoader can close it.
     */
    private var loaderDialog: Dialog? = null

    /**
     * Built on first access to component. It needs applicationContext to be MyApplication, so it
     * works only once the activity is attached.
     */
    val component by lazy {
        DaggerActivityComponent.factory()
            .create((applicationContext as MyApplication).appComponent)
    }

    fun showLoader() {
        // Repeated calls replace the current loader instead of stacking dialogs.
        dismissLoader()

        // Theme_Translucent_NoTitleBar lets the activity show through around the spinner and
        // removes the title bar.
        val dialog = AppCompatDialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val loaderView =
            dialog.layoutInflater.inflate(
                R.layout.dialog_loader,
                null
            )
        val animator = ObjectAnimator.ofFloat(
            loaderView.findViewById<View>(R.id.loader),
            View.ROTATION,
            0f,
            360f
        ).apply {
            // The spinner turns once every 800 ms at constant speed with no end. Only the dismiss
            // listener stops it.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            // At 800 ms per 360 degrees the spinner turns 450 degrees per second; for example, it
            // has turned 180 degrees after 400 ms.
            duration = 800
        }
        animator.start()

        dialog.setContentView(loaderView)
        // Back presses and outside taps cannot close it; only dismissLoader does.
        dialog.setCancelable(false)
        dialog.setOnDismissListener(DismissCancelListener(animator))
        dialog.show()

        loaderDialog = dialog
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here avoids leaking the dialog window when the activity dies with the loader
        // still shown.
        dismissLoader()
    }

    fun dismissLoader() {
        loaderDialog?.dismiss()
    }
}
