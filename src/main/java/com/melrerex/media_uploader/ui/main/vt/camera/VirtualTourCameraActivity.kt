/*
 * Hosts the camera screens in a Conductor router and returns a captured photo to its caller.
 * onCreate registers camera connection monitoring before any screen can connect, then picks a root
 * screen only on a fresh start: the first-camera setup, with a one-time intro on top, when no
 * cameras are registered, otherwise the registered-cameras list.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.ui.base.BaseActivity
import kotterknife.bindView
import javax.inject.Inject

class VirtualTourCameraActivity : BaseActivity() {
    companion object {
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val EXTRA_NEW_PHOTO = "EXTRA_NEW_PHOTO"

        /**
         * The listing number extra is required; onCreate reads it with !! and fails if it is
         * missing.
         */
        fun createIntent(context: Context, mlsNumber: String): Intent {
            return Intent(context, VirtualTourCameraActivity::class.java)
                .putExtra(MLS_NUMBER, mlsNumber)
        }
    }

    @Inject lateinit var vtDataManager: VirtualTourRepository
    @Inject lateinit var cameraConnectionUtil: CameraConnectionUtil

    private lateinit var router: Router
    private lateinit var mlsNumber: String

    private val frameLayout: ChangeHandlerFrameLayout by bindView(R.id.frame_layout)

    /**
     * Rebuilds the stack as exactly two screens, the registered-cameras list under a fading live
     * preview, reusing the current top transaction when it already is that list so its state
     * survives.
     */
    fun showCameraScreen() {
        val topTransaction = router.backstack.last()
        val isCameraScreen = topTransaction.controller() is RegisteredCamerasController

        val backStack = listOf(
            if (isCameraScreen) topTransaction else RouterTransaction.with(RegisteredCamerasController(true)),
            RouterTransaction.with(LivePreviewController(mlsNumber)).apply {
                pushChangeHandler(FadeChangeHandler())
                popChangeHandler(FadeChangeHandler())
            }
        )

        router.setBackstack(backStack, null)
    }

    fun finishWithPhoto(photo: ListingVirtualTourPhoto) {
        // The photo goes back to the caller under the new-photo extra with RESULT_OK.
        val intent = Intent().putExtra(EXTRA_NEW_PHOTO, photo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() {
        // The router pops its own back stack first; the activity handles back only when the router
        // has nothing left to pop.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        component.inject(this)

        setContentView(R.layout.vt_camera_activity)

        mlsNumber = intent.getStringExtra(MLS_NUMBER)!!

        cameraConnectionUtil.register()

        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)
        // A restored router already has its root from the saved state, so the root is chosen only
        // on a first launch.
        if (!router.hasRootController()) {
            if (vtDataManager.getRegisteredCameras().isEmpty()) {
                router.setRoot(RouterTransaction.with(ConnectFirstCameraController()))

                if (vtDataManager.isShowCameraIntro()) {
                    // The flag is cleared before pushing, so the intro shows at most once.
                    vtDataManager.clearShowCameraIntro()
                    router.pushController(RouterTransaction.with(CameraIntroController()).apply {
                        pushChangeHandler(HorizontalChangeHandler(false))
                        popChangeHandler(HorizontalChangeHandler())
                    })
                }
            } else {
                router.setRoot(RouterTransaction.with(RegisteredCamerasController(true)))
            }
        }
    }
}
