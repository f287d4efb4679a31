/*
 * Shows a cued YouTube video for the listing identified by mlsNumber, with approve, edit and
 * delete buttons. The buttons fade in when playback pauses or stops and fade out when it plays.
 * Approve and delete run a VideoDataManager call, finish the screen on success and show a toast on
 * failure. Edit opens VideoSelectorActivity and closes this screen. All state arrives through the
 * Intent extras that launcher.createIntent writes.
 */
package com.melrerex.media_uploader.ui.main.video

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragmentX
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.melrerex.media_uploader.util.shown
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.uber.autodispose.autoDispose
import javax.inject.Inject
import timber.log.Timber

class VideoApprovalActivity : BaseActivity() {
    @Inject
    lateinit var videoDataManager: VideoDataManager

    @Inject
    lateinit var dataRepository: HarRepository

    /**
     * These lazy lookups are only valid after setContentView in onCreate.
     */
    private val buttonsLayout by lazy { findViewById<FrameLayout>(R.id.buttons_layout) }
    private val approveButton by lazy { findViewById<TextView>(R.id.approve_button) }
    private val editButton by lazy { findViewById<TextView>(R.id.edit_button) }
    private val deleteButton by lazy { findViewById<TextView>(R.id.delete_button) }

    private lateinit var mlsNumber: String
    private lateinit var youTubeId: String
    /**
     * This value is only passed on to VideoSelectorActivity when the edit button is used.
     */
    private var durationLimit: Int = 0
    /**
     * Set once the player finishes initializing and cleared in onDestroy, so it is null before the
     * player is ready and after the screen is torn down.
     */
    private var youTubePlayer: YouTubePlayer? = null
    private var hasVideoClips: Boolean = false

    @SuppressLint("BinaryOperationInTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection must happen before any handler below touches videoDataManager.
        component.inject(this)

        setContentView(R.layout.video_approval_activity)

        // Both string extras are required, and a missing one throws here. Launch through
        // createIntent, which always supplies them.
        mlsNumber = intent.getStringExtra(KEY_MLS_NUMBER)!!
        youTubeId = intent.getStringExtra(KEY_YOUTUBE_ID)!!
        hasVideoClips = intent.getBooleanExtra(KEY_HAS_VIDEO_CLIPS, false)
        durationLimit = intent.getIntExtra(KEY_DURATION_LIMIT, 0)

        Timber.d("mlsNumber: $mlsNumber, youTubeId: $youTubeId, hasVideoClips: $hasVideoClips, durationLimit: $durationLimit")

        // If the fragment is not in the layout, the safe call skips player setup, and the buttons
        // still work.
        val playerFragment: YouTubePlayerFragmentX? =
            supportFragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerFragmentX?
        playerFragment?.initialize(YT_API_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(
                provider: YouTubePlayer.Provider,
                player: YouTubePlayer,
                wasRestored: Boolean
            ) {
                youTubePlayer = player
                player.setShowFullscreenButton(false)
                player.setPlaybackEventListener(object : YouTubePlayer.PlaybackEventListener {
                    override fun onPaused() {
                        showControls()
                    }

                    override fun onPlaying() {
                        hideControls()
                    }

                    override fun onStopped() {
                        showControls()
                    }

                    override fun onBuffering(isBuffering: Boolean) {}
                    override fun onSeekTo(positionMillis: Int) {}
                })

                // A restored player keeps its own video state. On a fresh start, cueVideo loads
                // the video without playing it, so the controls stay visible until the user
                // presses play.
                if (!wasRestored) {
                    player.cueVideo(youTubeId)
                }
            }

            override fun onInitializationFailure(
                provider: YouTubePlayer.Provider?,
                errorReason: YouTubeInitializationResult
            ) {
                Timber.e(errorReason.toString())
                if (errorReason.isUserRecoverableError) {
                    errorReason.getErrorDialog(this@VideoApprovalActivity, -1)
                        .show()
                } else {
                    Toast.makeText(this@VideoApprovalActivity, errorReason.toString(), Toast.LENGTH_LONG)
                        .show()
                }
            }
        })

        // The approve call runs with the shared IO-to-UI scheduling and a loader dialog, and it is
        // disposed with the activity lifecycle. On success the screen closes. On failure the
        // parsed network message is shown, or the generic approve-failed string when parsing
        // returns null.
        approveButton.setOnClickListener {
            videoDataManager.approveVideo(mlsNumber)
                .applyIOToUICompletable()
                .applyLoaderDialogCompletable(this)
                .autoDispose(AndroidLifecycleScopeProvider.from(this))
                .subscribe(
                    {
                        finish()
                    },
                    {
                        val errorMessage =
                            parseNetworkErrorMessage(it)
                                ?: getString(R.string.video_approval_approve_failed)
                        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                )
        }

        // Editing is offered only when the caller reports existing clips; otherwise the button is
        // hidden.
        editButton.setShown(hasVideoClips)
        editButton.setOnClickListener {
            startActivity(VideoSelectorActivity.launcher.createIntent(this, mlsNumber, durationLimit))
            // Finishing here means going back from the selector does not return to this approval
            // screen.
            finish()
        }

        deleteButton.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this)

            dialogBuilder.setTitle(R.string.video_approval_delete_dialog_title)
            dialogBuilder.setMessage(R.string.video_approval_delete_dialog_message)
            dialogBuilder.setNegativeButton(R.string.video_approval_delete_dialog_cancel_button, null)
            // Deletion only starts after the user confirms in the dialog. Its success and error
            // handling mirror approval, with a delete-specific fallback message.
            dialogBuilder.setPositiveButton(R.string.video_approval_delete_dialog_delete_button) { _, _ ->
                videoDataManager.deleteVideo(mlsNumber)
                    .applyIOToUICompletable()
                    .applyLoaderDialogCompletable(this)
                    .autoDispose(AndroidLifecycleScopeProvider.from(this))
                    .subscribe(
                        {
                            finish()
                        },
                        {
                            val errorMessage =
                                parseNetworkErrorMessage(it)
                                    ?: getString(R.string.video_approval_delete_failed)
                            Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    )
            }

            dialogBuilder.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        youTubePlayer = null
    }

    override fun onResume() {
        super.onResume()

        // Volume keys adjust media volume while this screen is in front, which matches the video's
        // audio.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    private fun showControls() {
        animateControls(true)
    }

    private fun hideControls() {
        animateControls(false)
    }

    private fun animateControls(shouldShow: Boolean) {
        // Nothing happens when the layout's shown state already matches the request, so repeated
        // playback callbacks do not restart the fade.
        if (shouldShow == buttonsLayout.shown) return

        val targetAlpha = if (shouldShow) 1f else 0f

        // Fades the button layout to full or zero opacity over 300 ms.
        ViewCompat.animate(buttonsLayout).apply {
            alpha(targetAlpha)
            setDuration(300L)
            setListener(object : ViewPropertyAnimatorListener {
                override fun onAnimationEnd(view: View?) {
                    if (!shouldShow) {
                        // When hiding, the layout's shown state is set to hidden only after the
                        // fade completes, so the fade-out stays visible; play is then called on
                        // the player if it still exists.
                        buttonsLayout.setShown(false)
                        youTubePlayer?.play()
                    }
                }

                override fun onAnimationStart(view: View?) {
                    if (shouldShow) {
                        // When showing, the layout is made visible before the fade starts, so the
                        // fade-in is visible from zero opacity.
                        buttonsLayout.setShown(true)
                    }
                }

                // A cancelled fade leaves visibility unchanged.
                override fun onAnimationCancel(view: View?) {}

            })
        }.start()
    }

    /**
     * Callers reach the factory as VideoApprovalActivity.launcher.createIntent.
     */
    companion object launcher {
        private const val KEY_MLS_NUMBER = "MLS_NUMBER"
        private const val KEY_YOUTUBE_ID = "YOUTUBE_ID"
        private const val KEY_HAS_VIDEO_CLIPS = "HAS_VIDEO_CLIPS"
        private const val KEY_DURATION_LIMIT = "DURATION_LIMIT"
        private const val YT_API_KEY = "YOUR_YOUTUBE_API_KEY"

        /**
         * Writes all four extras that onCreate reads. A durationLimit left at its default reads
         * back as 0.
         */
        fun createIntent(context: Context, mlsNumber: String, youTubeId: String, hasVideoClips: Boolean, durationLimit: Int): Intent =
            Intent(context, VideoApprovalActivity::class.java)
                .putExtra(KEY_MLS_NUMBER, mlsNumber)
                .putExtra(KEY_YOUTUBE_ID, youTubeId)
                .putExtra(KEY_HAS_VIDEO_CLIPS, hasVideoClips)
                .putExtra(KEY_DURATION_LIMIT, durationLimit)
    }
}
