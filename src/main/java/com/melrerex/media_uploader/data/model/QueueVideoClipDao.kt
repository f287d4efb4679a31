/*
 * Declares storage for queued clips, looked up and deleted by mlsNumber.
 */
package com.melrerex.media_uploader.data.model

interface QueueVideoClipDao {
    fun insert(clip: QueueVideoClip)

    fun deleteByMlsNumber(mlsNumber: String)

    fun selectAll(): List<QueueVideoClip>

    fun selectByMlsNumber(mlsNumber: String): List<QueueVideoClip>
}
