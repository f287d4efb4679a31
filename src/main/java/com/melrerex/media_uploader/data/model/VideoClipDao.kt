/*
 * Clip storage contract: observable list query and deletion by MLS number, plus insert.
 */
package com.melrerex.media_uploader.data.model

import io.reactivex.Observable

interface VideoClipDao {
    fun selectByMlsNumberObservable(mlsNumber: String): Observable<List<VideoClip>>

    fun insert(videoClip: VideoClip)

    fun deleteByMlsNumber(mlsNumber: String)
}
