/*
 * Plays a video from an HLS stream full screen and, for a video pending approval, offers approve,
 * edit and delete actions. Callers build the launch Intent with launcher.createIntent, and
 * onCreate reads the same extra keys back, so the two must change together. onCreate builds the
 * SimpleExoPlayer, attaches it to the PlayerView, prepares the stream and wires the buttons.
 * onStart and onStop switch playback on and off, and onDestroy releases the player. Approve and
 * delete call VideoDataManager, then close the screen on success or show a Toast on failure; edit
 * hands off to VideoSelectorActivity.
 */
package com.melrerex.media_uploader.ui.main.video

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import kotterknife.bindView
import timber.log.Timber

class VideoPlayerActivity : BaseActivity() {

    companion object launcher {

        /**
         * The status is stored as its ordinal, and onCreate turns it back with
         * ListingVideoStatus.values(), so both sides depend on the same enum order. The Uri
         * travels as a Parcelable extra.
         */
        fun createIntent(
                context: Context,
                mlsNumber: String,
                title: String,
                videoUrl: Uri,
                videoStatus: ListingVideoStatus,
                hasVideoClips: Boolean,
                durationLimit: Int
        ): Intent {
            return Intent(context, VideoPlayerActivity::class.java)
                    .putExtra("MLS_NUMBER", mlsNumber)
                    .putExtra("TITLE", title)
                    .putExtra("VIDEO_URL", videoUrl)
                    .putExtra("VIDEO_STATUS", videoStatus.ordinal)
                    .putExtra("HAS_VIDEO_CLIPS", hasVideoClips)
                    .putExtra("DURATION_LIMIT", durationLimit)
        }

    }

    lateinit var dataManager: HarRepository

    /**
     * Used only by the approve and delete actions. Reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoDataManager: VideoDataManager

    private val toolbar: Toolbar by bindView(R.id.toolbar)

    private val playerView: PlayerView by bindView(R.id.player_view)

    private val approveButton: TextView by bindView(R.id.approve_button)

    private val editButton: TextView by bindView(R.id.edit_button)

    private val deleteButton: TextView by bindView(R.id.delete_button)

    /**
     * The player is null before onCreate and after onDestroy, so every use goes through ?. and
     * becomes a no-op outside that span.
     */
    private var player: SimpleExoPlayer? = null

    private lateinit var mlsNumber: String

    private lateinit var title: String

    private lateinit var videoUrl: Uri

    private lateinit var videoStatus: ListingVideoStatus

    private var hasVideoClips: Boolean = false

    private var durationLimit: Int = 0

    @SuppressLint("BinaryOperationInTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        component.inject(this)

        setContentView(R.layout.video_player_activity)

        // A missing MLS_NUMBER, TITLE or VIDEO_URL extra makes !! throw, which stops onCreate.
        mlsNumber = intent.getStringExtra("MLS_NUMBER")!!
        title = intent.getStringExtra("TITLE")!!
        videoUrl = intent.getParcelableExtra("VIDEO_URL")!!
        // The ordinal indexes the enum values, so 0 maps to the first constant. A missing extra
        // falls back to -1, which makes the array access throw.
        videoStatus = ListingVideoStatus.values()[intent.getIntExtra("VIDEO_STATUS", -1)]
        hasVideoClips = intent.getBooleanExtra("HAS_VIDEO_CLIPS", false)
        durationLimit = intent.getIntExtra("DURATION_LIMIT", 0)

        Timber.d("mlsNumber: " + mlsNumber +
                ", videoUrl: " + videoUrl +
                ", videoStatus: " + videoStatus +
                ", " + "hasVideoClips: " + hasVideoClips +
                ", durationLimit: " + durationLimit
        )

        // The screen hides both the status bar and the navigation bar, and sticky immersive mode
        // lets a swipe show them only briefly. The layout flags let content draw behind the bars,
        // which is why InsetsListener pads the controls.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // This colour applies while a swipe briefly reveals the bars.
        window.statusBarColor = ContextCompat.getColor(this, R.color.black_50)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black_50)

        toolbar.title = title
        toolbar.setNavigationOnClickListener { finish() }

        player = SimpleExoPlayer.Builder(this).build()

        playerView.player = player

        // With playWhenReady set, playback starts as soon as prepare() has buffered enough, with
        // no further call needed.
        player?.setPlayWhenReady(true)

        val controlView = findViewById<PlayerControlView>(R.id.exo_controller)
        // Only the controller's first child gets the insets listener, so only that view gains
        // bottom padding.
        controlView.getChildAt(0).setOnApplyWindowInsetsListener(InsetsListener)

        player?.let {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build()
            // Passing false means the player does not request or react to audio focus itself.
            it.setAudioAttributes(audioAttributes, false)
        }

        // Prepare the player with the source.
        val dataSourceFactory = DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, packageName)
        )
        // The URL is treated as an HLS playlist, so other stream formats will not load through
        // this source.
        val videoSource = HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUrl)
        player?.prepare(videoSource)

        playerView.hideController()

        // Only a PENDING_APPROVAL video gets actions. Among those, edit also needs hasVideoClips,
        // so a pending video without clips shows only approve and delete. Every other status hides
        // all three buttons.
        if (videoStatus == ListingVideoStatus.PENDING_APPROVAL) {
            approveButton.setShown(true)
            editButton.setShown(hasVideoClips)
            deleteButton.setShown(true)
        } else {
            approveButton.setShown(false)
            editButton.setShown(false)
            deleteButton.setShown(false)
        }

        // AutoDispose scoped to this activity's lifecycle disposes the request at the matching end
        // event, so finish() and the Toast do not run after that point.
        approveButton.setOnClickListener {
            videoDataManager.approveVideo(mlsNumber)
                    .applyIOToUICompletable()
                    .applyLoaderDialogCompletable(this@VideoPlayerActivity)
                    .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this@VideoPlayerActivity)))
                    .subscribe({
                        finish()
                    }, { throwable ->
                        val errorMessage = throwable.parseNetworkErrorMessage() ?: getString(R.string.video_approval_approve_failed)
                        Toast.makeText(
                                applicationContext,
                                errorMessage,
                                Toast.LENGTH_SHORT
                        ).show()
                    })

        }

        editButton.setOnClickListener {
            // This screen finishes after starting the selector, so Back from the selector does not
            // return to this player.
            startActivity(VideoSelectorActivity.launcher.createIntent(this, mlsNumber, durationLimit))

            finish()
        }

        deleteButton.setOnClickListener {

            AlertDialog.Builder(this@VideoPlayerActivity).apply {
                setTitle(R.string.video_approval_delete_dialog_title)

                setMessage(R.string.video_approval_delete_dialog_message)

                // A null listener means Cancel only dismisses the dialog.
                setNegativeButton(R.string.video_approval_delete_dialog_cancel_button, null)

                // The reject request runs only after the user confirms with the positive button.
                // It uses the same disposal and error handling as approve, but with the
                // delete-failed fallback message.
                setPositiveButton(R.string.video_approval_delete_dialog_delete_button) { _, _ ->
                    videoDataManager.rejectVideo(mlsNumber)
                            .applyIOToUICompletable()
                            .applyLoaderDialogCompletable(this@VideoPlayerActivity)
                            .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this@VideoPlayerActivity)))
                            .subscribe({
                                finish()
                            }, { throwable ->
                                val errorMessage = throwable.parseNetworkErrorMessage() ?: getString(R.string.video_approval_delete_failed)
                                Toast.makeText(
                                        applicationContext,
                                        errorMessage,
                                        Toast.LENGTH_SHORT
                                ).show()
                            })
                }

                show()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null after release makes any later ?. call skip the released
        // player.
        player?.release()
        player = null
    }

    override fun onResume() {
        super.onResume()

        // While this screen is in front, the volume keys control the music stream, which matches
        // the media usage set on the player.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStart() {
        super.onStart()
        // Playback resumes on every return to the foreground, in pair with the pause in onStop.
        player?.setPlayWhenReady(true)
    }

    override fun onStop() {
        super.onStop()

        // Playback is paused first, and then the player is stopped while the screen is not
        // visible.
        player?.setPlayWhenReady(false)
        player?.stop()
    }

    /**
     * The listener keeps no state, so one shared object serves every instance. The insets are
     * returned unchanged, so other views still receive them.
     */
    private object InsetsListener : View.OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
            Timber.d("insets: " + insets)
            // On Android Q and later, the bottom padding becomes the system gesture inset while
            // the other three sides stay as they were. For example, a 48 px gesture inset gives 48
            // px of bottom padding. Older versions leave the padding untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Keep the controls above the system gesture area.
                view.setPadding(view.paddingLeft, view.paddingTop,
                        view.paddingRight, insets.systemGestureInsets.bottom)
            }
            return insets
        }
    }

}
