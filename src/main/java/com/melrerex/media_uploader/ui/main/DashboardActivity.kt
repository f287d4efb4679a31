/*
 * Shows the dashboard to a signed-in user and opens a listing's details when launched from a
 * listing intent. onCreate injects the repository, sends the user to sign-in when no user is
 * logged in, then attaches a Conductor router to the frame layout. The root DashboardController
 * and any listing in the launch intent are set only on a fresh start, because a restored router
 * already holds its back stack. onNewIntent and openListing push listing details for later
 * intents, and Back goes to the router before the activity.
 */
package com.melrerex.media_uploader.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.login.LoginActivity
import javax.inject.Inject
import kotterknife.bindView

/**
 * Hosts the dashboard. About, listing details, notifications and devices are pushed on its router
 * by the controllers themselves.
 */
class DashboardActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: HarRepository

    private lateinit var router: Router
    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inject first, because the signed-in check below reads dataManager.
        component.inject(this)

        // A remote logout clears the session and then starts this activity, so a signed-out user
        // is sent to sign-in instead.
        if (!dataManager.getCurrentUser().isLoggedIn) {
            startActivity(LoginActivity.createIntent(this))
            finish()
            // Returning skips the layout and router setup, since the activity is already
            // finishing.
            return
        }

        setContentView(R.layout.dashboard_activity)

        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)
        // A restored router already has its controllers, so the root and the launch listing are
        // added only once and not again after a configuration change.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(DashboardController()))
            openListing(intent)
        }
    }

    /**
     * A notification tapped while the dashboard is already open arrives here when the activity
     * is reused.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openListing(intent)
    }

    override fun onBackPressed() {
        // handleBack returns false when the router has nothing left to pop, and only then does the
        // default Back handling run.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    /**
     * Pushes the listing's details on top of the dashboard when the intent names one, so Back
     * returns to the dashboard.
     */
    private fun openListing(intent: Intent) {
        // An intent without MLS_NUMBER, such as one from createIntent, opens nothing. MLS_STATUS
        // may be null and is passed on as it is.
        val mlsNumber = intent.getStringExtra(MLS_NUMBER) ?: return
        val mlsStatus = intent.getStringExtra(MLS_STATUS)
        router.pushController(
            RouterTransaction.with(ListingDetailsController(mlsNumber, mlsStatus, abortOnFirstFailure = true))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    companion object {
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val MLS_STATUS = "MLS_STATUS"

        fun createIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }

        /**
         * Opens the dashboard with the listing's details on top.
         */
        fun createListingIntent(context: Context, mlsNumber: String, mlsStatus: String): Intent {
            return createIntent(context)
                .putExtra(MLS_NUMBER, mlsNumber)
                .putExtra(MLS_STATUS, mlsStatus)
        }
    }
}
