/*
 * Links an asset clip to this view through a MediaPlayer that exists only while both a data source
 * and a surface texture are present. Whichever of setDataSource or onSurfaceTextureAvailable comes
 * second builds the player. Because the player prepares asynchronously, the playing and prepared
 * flags let callers use play and stop at any time. Every path that discards the player goes
 * through release.
 */
package com.melrerex.media_uploader.ui.main

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Plays a muted clip from an asset on a TextureView, scaled to fill the view and cropped, for the
 * sign-in background. The player is built once the surface exists and released when it is
 * destroyed; stop pauses it, so play resumes where it stopped.
 */
class TextureVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * Kept after release, so a recreated surface can rebuild the player from the same source.
     */
    private var dataSource: AssetFileDescriptor? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var looping = false
    /**
     * Holds the caller's last request. Release leaves it untouched, so playback resumes on the
     * next player.
     */
    private var playing = false
    /**
     * True only between the prepared callback and the next release. MediaPlayer start and pause
     * are called only while it is set.
     */
    private var prepared = false

    init {
        surfaceTextureListener = this
    }

    fun setDataSource(assetFileDescriptor: AssetFileDescriptor) {
        // Frees any current player and Surface before the new source is stored.
        release()
        dataSource = assetFileDescriptor
        // If no surface exists yet, onSurfaceTextureAvailable builds the player later.
        surfaceTexture?.let { preparePlayer(it) }
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        mediaPlayer?.isLooping = looping
    }

    /**
     * Before the surface or the player is ready this only records the wish; playback then starts
     * once the player is prepared.
     */
    fun play() {
        playing = true
        if (prepared) mediaPlayer?.start()
    }

    fun stop() {
        playing = false
        if (prepared) mediaPlayer?.pause()
    }

    private fun preparePlayer(surfaceTexture: SurfaceTexture) {
        val source = dataSource ?: return
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        mediaPlayer = MediaPlayer().apply {
            setDataSource(source.fileDescriptor, source.startOffset, source.length)
            setSurface(newSurface)
            setVolume(0f, 0f)
            isLooping = looping
            // The crop needs the clip's size, which the player reports through this callback.
            setOnVideoSizeChangedListener { _, width, height -> cropToFill(width, height) }
            setOnPreparedListener {
                prepared = true
                if (playing) it.start()
            }
            prepareAsync()
        }
    }

    /**
     * Scales the video up until it covers the whole view, keeping its aspect ratio and centering
     * it, so the edges that do not fit are cut off.
     */
    private fun cropToFill(videoWidth: Int, videoHeight: Int) {
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
            return
        }
        // For a 1080x1920 view and a 1920x1080 clip, scale is max(0.5625, 1.78) = 1.78. That makes
        // scaleX about 3.16 and scaleY 1.0, relative to the frame TextureView has already
        // stretched to the view.
        val scale = maxOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        val scaleX = videoWidth * scale / width
        val scaleY = videoHeight * scale / height
        setTransform(Matrix().apply { setScale(scaleX, scaleY, width / 2f, height / 2f) })
    }

    private fun release() {
        prepared = false
        mediaPlayer?.release()
        mediaPlayer = null
        surface?.release()
        surface = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        preparePlayer(surfaceTexture)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself, since the player
        // has already been detached.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
