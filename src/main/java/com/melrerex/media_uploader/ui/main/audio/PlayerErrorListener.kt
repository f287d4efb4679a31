package com.melrerex.media_uploader.ui.main.audio

import android.media.MediaPlayer
import timber.log.Timber

/**
 * Allows us to handle MediaPlayer errors without it invoking [onCompletion].
 */
object PlayerErrorListener : MediaPlayer.OnErrorListener {

    /**
     * Only logs the codes, and nothing is shown to the user.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        Timber.d("MediaPlayer (%d, %d)", what, extra)
        // Returning true marks the error as handled
        return true
    }
}
