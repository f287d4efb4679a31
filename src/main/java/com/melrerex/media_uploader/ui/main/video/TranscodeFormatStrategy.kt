/*
 * Builds the output formats the transcoder asks for: AAC-LC audio at the input's sample rate, and
 * AVC video no wider than 1280 pixels at 30 fps with a keyframe every 3 seconds. The constructor
 * values set the two bitrates and the audio channel count. An audio bitrate or channel count of -1
 * makes createAudioOutputFormat return null instead of a format.
 */
package com.melrerex.media_uploader.ui.main.video

import android.media.MediaCodecInfo
import android.media.MediaFormat
import net.ypresto.androidtranscoder.format.MediaFormatStrategy

class TranscodeFormatStrategy(
    private val videoBitrate: Int = 8_000_000,
    private val audioBitrate: Int = 256_000,
    private val audioChannelCount: Int = 2
) : MediaFormatStrategy {

    override fun createAudioOutputFormat(inputFormat: MediaFormat): MediaFormat? {
        if (audioBitrate == -1 || audioChannelCount == -1) {
            return null
        }
        // The sample rate is copied from the input, so only the channel count, profile and bitrate
        // differ from the source audio.
        val sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val format =
            MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                audioChannelCount
            )
        format.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate)
        return format
    }

    override fun createVideoOutputFormat(inputFormat: MediaFormat): MediaFormat {
        var width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        var height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        // Scale down to a width of 1280, keeping the aspect ratio
        if (width > 1280) {
            // The height is divided as a float before truncating, so the aspect ratio holds; for
            // example, 1920x1080 gives 1080 / 1920 * 1280 = 720, so the output is 1280x720.
            height = (height.toFloat() / width * 1280).toInt()
            width = 1280
        }
        val outputFormat =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate)
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
        // Surface color format means the encoder takes its frames from an input Surface rather
        // than from byte buffers.
        outputFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        return outputFormat
    }
}
