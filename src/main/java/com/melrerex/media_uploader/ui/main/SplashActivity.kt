/*
 * Injects the repository, reads the stored user and at once starts either the dashboard or the
 * sign-in screen.
 */
package com.melrerex.media_uploader.ui.main

import android.os.Bundle
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.login.LoginActivity
import javax.inject.Inject

/**
 * The launcher. It has no layout: it routes to the dashboard when a user is signed in, else to
 * sign-in, and finishes so Back never returns to it.
 */
class SplashActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: HarRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before dataManager is read, because reading a lateinit property earlier throws
        // UninitializedPropertyAccessException.
        component.inject(this)

        // Only isLoggedIn decides the target; no other field of the user is consulted.
        val intent = if (dataManager.getCurrentUser().isLoggedIn) {
            DashboardActivity.createIntent(this)
        } else {
            LoginActivity.createIntent(this)
        }
        startActivity(intent)
        finish()
    }
}
