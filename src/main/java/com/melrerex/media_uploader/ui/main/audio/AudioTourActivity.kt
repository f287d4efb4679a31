/*
 * Hosts the audio tour screen for one listing. It reads the MLS number and the tour flag from the
 * intent that createIntent builds, then shows either a recording or a playback controller inside a
 * Conductor router attached to the controller layout. The root is set only on first creation. Back
 * presses go to the router before the activity.
 */
package com.melrerex.media_uploader.ui.main.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.BaseActivity
import javax.inject.Inject
import kotterknife.bindView
import timber.log.Timber

class AudioTourActivity : BaseActivity() {

    private val toolbar by bindView<Toolbar>(R.id.toolbar)
    private val controllerLayout by bindView<FrameLayout>(R.id.controller_layout)
    @Inject
    lateinit var mediaRepository: MediaRepository
    private lateinit var router: Router
    private lateinit var mlsNumber: String
    private var hasAudioTour: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component.inject(this)
        setContentView(R.layout.audio_tour_activity)

        // The !! throws if the activity is started without this extra, so launch it through
        // createIntent.
        mlsNumber = intent.getStringExtra("MLS_NUMBER")!!
        hasAudioTour = intent.getBooleanExtra("HAS_AUDIO_TOUR", false)
        Timber.d("mlsNumber: %s, hasAudioTour: %s", mlsNumber, hasAudioTour)

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.black))

        toolbar.setNavigationOnClickListener { onBackPressed() }
        router = Conductor.attachRouter(this, controllerLayout, savedInstanceState)

        // After recreation the router restores its saved controller stack, so setting a root again
        // would replace the screen the user was on.
        if (!router.hasRootController()) {
            // Record a new tour when the listing has none, otherwise play the existing one
            val controller: BaseController = if (!hasAudioTour) {
                AudioRecordingController(mlsNumber = mlsNumber)
            } else {
                AudioPlaybackController(mlsNumber, false)
            }
            router.setRoot(RouterTransaction.with(controller))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onCreate, so this color replaces the black set during
        // creation.
        window?.setStatusBarColor(ContextCompat.getColor(applicationContext!!, R.color.dark))
    }

    override fun onBackPressed() {
        // When router.handleBack() returns true, the activity stays open.
        if (router.handleBack()) return
        super.onBackPressed()
    }

    companion object {
        /**
         * These extra keys must match the ones read in onCreate; a missing tour flag defaults to
         * false, which opens recording.
         */
        fun createIntent(context: Context, mlsNumber: String, hasAudioTour: Boolean): Intent =
            Intent(context, AudioTourActivity::class.java)
                .putExtra("MLS_NUMBER", mlsNumber)
                .putExtra("HAS_AUDIO_TOUR", hasAudioTour)
    }
}
