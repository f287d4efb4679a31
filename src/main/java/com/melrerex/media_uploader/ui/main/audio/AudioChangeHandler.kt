package com.melrerex.media_uploader.ui.main.audio

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

/**
 * Change handler between the audio playback and recording screens; a plain fade.
 */
class AudioChangeHandler : FadeChangeHandler()
