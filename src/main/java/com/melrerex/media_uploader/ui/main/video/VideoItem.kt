/*
 * Models list entries as either a wrapped VideoClip, whose id is the clip's own id, or a single
 * placeholder whose id is fixed at -4.
 */
package com.melrerex.media_uploader.ui.main.video

import com.melrerex.media_uploader.data.model.VideoClip

sealed class VideoItem {
    abstract val id: Long

    data class Video(val videoClip: VideoClip) : VideoItem() {
        override val id: Long
            get() = videoClip.id
    }

    object PlaceholderItem : VideoItem() {
        override val id: Long
            get() = -4
    }
}
