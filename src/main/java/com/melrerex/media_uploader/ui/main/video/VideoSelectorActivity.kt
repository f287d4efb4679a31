/*
 * Hosts a Conductor Router inside a ChangeHandlerFrameLayout and starts it at a
 * VideoGalleryController for the MLS number and duration limit passed in the Intent. The router is
 * attached in onCreate before anything else uses it, and onBackPressed then hands Back to it
 * first.
 */
package com.melrerex.media_uploader.ui.main.video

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
import kotterknife.bindView

class VideoSelectorActivity : BaseActivity() {

    companion object launcher {

        /**
         * The extra keys must match the ones onCreate reads.
         */
        fun createIntent(context: Context, mlsNumber: String, durationLimit: Int): Intent {
            return Intent(context, VideoSelectorActivity::class.java)
                    .putExtra("MLS_NUMBER", mlsNumber)
                    .putExtra("DURATION_LIMIT", durationLimit)
        }

    }

    lateinit var dataManager: HarRepository

    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)

    private lateinit var router: Router

    /**
     * A true result from router.handleBack() consumes Back. Otherwise the activity handles it.
     */
    override fun onBackPressed() = if (router.handleBack()) Unit else super.onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        component.inject(this)

        setContentView(R.layout.video_selector_activity)

        // Passing savedInstanceState lets the router restore its controller stack after
        // recreation.
        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)

        // A new root controller is pushed only when router.hasRootController() is false, so a
        // restored stack is not duplicated.
        if (!router.hasRootController()) {

            // A missing MLS_NUMBER makes !! throw. A missing DURATION_LIMIT becomes 0.
            val mlsNumber = intent.getStringExtra("MLS_NUMBER")!!
            val durationLimit = intent.getIntExtra("DURATION_LIMIT", 0)

            router.setRoot(RouterTransaction.with(VideoGalleryController(mlsNumber, durationLimit)))
        }
    }
}
