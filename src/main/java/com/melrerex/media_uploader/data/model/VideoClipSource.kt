/*
 * Marks a clip's origin; VideoClip derives file names from it.
 */
package com.melrerex.media_uploader.data.model

enum class VideoClipSource {
    LOCAL,
    REMOTE
}
