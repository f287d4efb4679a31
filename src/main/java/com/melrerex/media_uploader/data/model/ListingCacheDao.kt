/*
 * Room access for the listingCache table. Reads return the whole table or one listing's rows,
 * either once or as an RxJava Observable that emits again whenever the table changes. Each write
 * is an SQL update that changes a narrow set of columns for one mlsNumber, so photo, video and
 * audio changes can be stored independently. Update queries change only rows that already exist,
 * and insertPartially creates a row without overwriting one.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Observable

@Dao
interface ListingCacheDao {

    @Query("select * from listingCache")
    fun selectAllObservable(): Observable<List<ListingCache>>

    /**
     * Blocking one-shot read; Room rejects it on the main thread unless main-thread queries are
     * allowed.
     */
    @Query("select * from listingCache")
    @Keep
    fun selectAll(): List<ListingCache>

    /**
     * mlsNumber is the primary key, so the list holds at most one row, and an empty list means the
     * listing is not cached yet.
     */
    @Query("select * from listingCache where mlsNumber = :mlsNumber")
    @Keep
    fun selectByMlsNumberObservable(mlsNumber: String): Observable<List<ListingCache>>

    // inserts only the key and status, keeping an existing row untouched
    @Query(
        "insert or ignore into listingCache (mlsNumber, videoStatus) " +
            "values (:mlsNumber, :videoStatus)"
    )
    /**
     * Run this before the updates below, because on a missing key they change nothing and give no
     * error.
     */
    fun insertPartially(mlsNumber: String, videoStatus: ListingVideoStatus)

    @Query(
        "update listingCache set " +
            "photosPending = :photosPending " +
            "where mlsNumber = :mlsNumber"
    )
    fun updatePhotosPendingOnly(photosPending: Boolean, mlsNumber: String)

    @Query(
        "update listingCache set " +
            "photoUrl = :photoUrl, photosCount = :photosCount " +
            "where mlsNumber = :mlsNumber"
    )
    fun updatePhotosOnly(photoUrl: Uri, photosCount: Int, mlsNumber: String)

    @Query(
        "update listingCache set " +
            "videoStatus = :videoStatus, " +
            "uploadProgress = :uploadProgress, " +
            "videoUrl = :videoUrl, " +
            "videoStreamingUrl = :videoStreamingUrl, " +
            "videoScreenshotUrl = :videoScreenshotUrl " +
            "where mlsNumber = :mlsNumber"
    )
    /**
     * Sets the status, the progress and all three video links together, so passing null clears a
     * link; photo and audio columns are left as they are.
     */
    fun updateVideoStatus(
        videoStatus: ListingVideoStatus,
        videoUrl: Uri?,
        videoStreamingUrl: Uri?,
        videoScreenshotUrl: Uri?,
        uploadProgress: Float,
        mlsNumber: String
    )

    @Query(
        "update listingCache set " +
            "videoStatus = :videoStatus, " +
            "photoUrl = :photoUrl, " +
            "photosCount = :photosCount, " +
            "uploadProgress = :uploadProgress, " +
            "videoUrl = :videoUrl, " +
            "videoStreamingUrl = :videoStreamingUrl, " +
            "videoScreenshotUrl = :videoScreenshotUrl " +
            "where mlsNumber = :mlsNumber and videoStatus <> :excludedStatus"
    )
    /**
     * Rewrites the photo and video columns unless the stored status equals excludedStatus. A row
     * whose videoStatus is null is also skipped, since the SQL comparison with null is not true.
     */
    fun updateIfNotStatus(
        photoUrl: Uri?,
        photosCount: Int,
        videoStatus: ListingVideoStatus,
        uploadProgress: Float,
        videoUrl: Uri?,
        videoStreamingUrl: Uri?,
        videoScreenshotUrl: Uri?,
        mlsNumber: String,
        excludedStatus: ListingVideoStatus
    )

    @Query(
        "update listingCache set " +
            "videoStatus = :videoStatus " +
            "where mlsNumber = :mlsNumber"
    )
    fun updateVideoStatusOnly(videoStatus: ListingVideoStatus, mlsNumber: String)

    @Query(
        "update listingCache set " +
            "audioUrl = null, " +
            "audioDuration = 0 " +
            "where mlsNumber = :mlsNumber"
    )
    /**
     * Resets the audio columns to the same values as ListingCache.EMPTY.
     */
    fun removeAudio(mlsNumber: String)

    @Query(
        "update listingCache set " +
            "audioUrl = :url, " +
            "audioDuration = :duration " +
            "where mlsNumber = :mlsNumber"
    )
    fun updateAudio(
        url: Uri?,
        duration: Float,
        mlsNumber: String
    )

    @Query(
        "update listingCache set " +
            "uploadProgress = :uploadProgress " +
            "where mlsNumber = :mlsNumber"
    )
    /**
     * Changes only the progress, leaving the status and links untouched.
     */
    fun updateUploadProgress(uploadProgress: Float, mlsNumber: String)
}
