/*
 * Hosts the login screens. It injects itself, sets the login layout and attaches a Conductor
 * router to the frame layout, with SignInController as the root. Back presses go to the router
 * first.
 */
package com.melrerex.media_uploader.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import javax.inject.Inject
import kotterknife.bindView

class LoginActivity : BaseActivity() {

    @Inject lateinit var dataManager: HarRepository

    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)
    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        component.inject(this)

        setContentView(R.layout.login_activity)

        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)
        // The router restores its back stack from savedInstanceState, so the root is set only on a
        // fresh start. Otherwise a recreated activity would drop back to sign-in.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(SignInController()))
        }
    }

    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }
}
