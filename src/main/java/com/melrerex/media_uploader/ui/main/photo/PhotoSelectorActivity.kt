/*
 * Hosts a Conductor router whose root controller is the photo gallery for one listing. newIntent
 * stores the MLS number and an optional status as extras. onCreate attaches the router to the
 * frame layout and sets the gallery as root only when no root was restored from saved state. Back
 * presses go to the router first.
 */
package com.melrerex.media_uploader.ui.main.photo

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

class PhotoSelectorActivity : BaseActivity() {

    companion object {
        fun newIntent(
            context: Context,
            mlsNumber: String,
            mlsStatus: String?
        ): Intent = Intent(context, PhotoSelectorActivity::class.java)
            .putExtra("MLS_NUMBER", mlsNumber)
            .putExtra("MLS_STATUS", mlsStatus)
    }

    @Inject
    lateinit var repository: HarRepository

    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)

    private lateinit var router: Router

    override fun onBackPressed() {
        // The activity's own back handling runs only when the router does not handle the press.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component.inject(this)
        setContentView(R.layout.photo_selector_activity)
        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)

        if (!router.hasRootController()) {
            // The MLS number is required and an intent without it throws here, while the status
            // may be null.
            val mlsNumber = intent.getStringExtra("MLS_NUMBER")!!
            val mlsStatus = intent.getStringExtra("MLS_STATUS")

            val root = PhotoGalleryController(mlsNumber, mlsStatus)
            router.setRoot(RouterTransaction.with(root))
        }
    }
}
