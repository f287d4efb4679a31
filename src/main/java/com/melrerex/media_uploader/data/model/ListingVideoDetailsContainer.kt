/*
 * Gson mapping of the server's video details reply: overall and video-creation status strings,
 * preview and YouTube callback URLs, and video data naming a storage bucket, folder, final file,
 * template id and an ordered list of source files.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

class ListingVideoDetailsContainer(
    @SerializedName("status") val status: String,
    @SerializedName("create_video_status") val videoStatus: String,
    @SerializedName("preview_url") val previewUrl: String,
    @SerializedName("yt_callback_url") val youTubeCallbackUrl: String,
    @SerializedName("videodata") val videoContainer: VideoContainer
) {
    class VideoContainer(
        @SerializedName("bucket") val bucket: String,
        @SerializedName("folder") val folder: String,
        @SerializedName("finalfile") val finalFile: String,
        @SerializedName("templateid") val templateId: Int,
        @SerializedName("files") val files: List<VideoFileContainer>
    )

    class VideoFileContainer(
        @SerializedName("order") val order: Int,
        @SerializedName("file") val file: String
    )
}
