package com.melrerex.media_uploader.data.model

import f.a.q

interface VideoClipDao {
    /**
     * Results are limited to clips with the given MLS number.
     */
    fun selectByMlsNumberObservable(mlsNumber: String): q<List<VideoClip>>

    fun insert(videoClip: VideoClip)

    fun deleteByMlsNumber(mlsNumber: String)
}
