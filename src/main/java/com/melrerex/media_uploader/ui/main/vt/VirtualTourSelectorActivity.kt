/*
 * Hosts a Conductor router whose root screen is a VirtualTourDetailsController built from the
 * launching intent's extras. createIntent writes those extras under the same keys that onCreate
 * reads. The root is set only when the router has none, because attaching the router with saved
 * state brings back the previous stack after recreation. Back presses go to the router first and
 * fall through to the activity only when the router does not handle them.
 */
package com.melrerex.media_uploader.ui.main.vt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotterknife.bindView
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.ListingDetails
import com.melrerex.media_uploader.ui.base.BaseActivity
import javax.inject.Inject

class VirtualTourSelectorActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: HarRepository

    private lateinit var router: Router
    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)

    override fun onBackPressed() {
        // handleBack returns false when the router has nothing left to pop, and the default
        // handling then runs.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before dataManager is read, or the lateinit access throws.
        component.inject(this)

        // The layout has to be set before frameLayout is first read on the next line, or its view
        // lookup finds nothing.
        setContentView(R.layout.vt_selector_activity)
        // Passing savedInstanceState lets the router restore its back stack after the activity is
        // recreated.
        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)

        if (!router.hasRootController()) {
            // The listing details and MLS number must be present or these !! throw; the status
            // alone may be null.
            val listingDetails = intent.getParcelableExtra<ListingDetails>(LISTING_DETAILS)!!
            val mlsNumber = intent.getStringExtra(MLS_NUMBER)!!
            val mlsStatus = intent.getStringExtra(MLS_STATUS)
            router.setRoot(
                RouterTransaction.with(
                    VirtualTourDetailsController(
                        listingDetails,
                        mlsNumber,
                        mlsStatus
                    )
                )
            )
        }
    }

    companion object {
        private const val LISTING_DETAILS = "LISTING_DETAILS"
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val MLS_STATUS = "MLS_STATUS"

        /**
         * The only shown way to build the launch intent, so its keys always match what onCreate
         * reads.
         */
        fun createIntent(
            context: Context,
            listingDetails: ListingDetails,
            mlsNumber: String,
            mlsStatus: String?
        ): Intent {
            return Intent(context, VirtualTourSelectorActivity::class.java)
                .putExtra(LISTING_DETAILS, listingDetails)
                .putExtra(MLS_NUMBER, mlsNumber)
                .putExtra(MLS_STATUS, mlsStatus)
        }
    }
}
