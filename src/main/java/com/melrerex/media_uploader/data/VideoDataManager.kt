/*
 * Uploads a listing's local video clips and thumbnails to an Amazon S3 bucket through
 * TransferUtility, tracks their progress in the local database, and asks HarService to build a
 * video tour once every transfer has finished. uploadVideoClips writes the clips to videoClipDao,
 * writes one queue row per clip holding its transfer ids, and attaches an UploadListener to each
 * transfer. The listener then calls updateUploadProgress and createVideoTour on the single
 * scheduler. The queue rows are the shared state: createVideoTour reads them to check the
 * transfers, and deleteLocalFiles removes them with the files after a successful request. The
 * listing status moves from UPLOADING to PROCESSING on success, or back to NEW after a failed
 * request or transfer.
 */
package com.melrerex.media_uploader.data

import android.net.Uri
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.melrerex.media_uploader.data.model.ApiException
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.data.model.VideoClip
import com.melrerex.media_uploader.data.model.VideoClipSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import timber.log.Timber

/**
 * Holds the database, the TransferUtility and the bucket name that each UploadListener reaches
 * back into, so one instance serves every listener created for its uploads.
 */
class VideoDataManager(
    private val harService: HarService,
    private val appDatabase: AppDatabase,
    private val amazonS3BucketName: String,
    private val transferUtility: TransferUtility,
    private val gson: Gson
) {
    /**
     * Gives Gson the full generic list-of-maps type for serializing, which a plain class literal
     * cannot carry because of type erasure.
     */
    private class ClipListTypeToken : TypeToken<List<Map<String, Any>>>()

    /**
     * Sends the request only when every transfer id stored for the listing reports COMPLETED. A
     * clip with id -1 adds nothing to the check, so a listing made only of remote clips passes
     * straight through.
     */
    private fun createVideoTour(mlsNumber: String) {
        // Transfers that end together each call this: only a listing still uploading requests the tour.
        if (appDatabase.listingCacheDao.selectAll().none { it.mlsNumber == mlsNumber && it.videoStatus == ListingVideoStatus.UPLOADING }) {
            return
        }
        val videoClips = appDatabase.queueVideoClipDao.selectByMlsNumber(mlsNumber)

        val uploads = mutableListOf<TransferObserver>()
        /**
         * Transfers are looked up again by stored id rather than kept in memory, so the check also
         * covers transfers restarted by resumeUploads. An id TransferUtility returns null for is
         * dropped by mapNotNull and does not block the tour.
         */
        uploads.addAll(
            videoClips
                .filter { it.videoAwsId > -1 }
                .mapNotNull { transferUtility.getTransferById(it.videoAwsId) }
        )
        uploads.addAll(
            videoClips
                .filter { it.thumbnailAwsId > -1 }
                .mapNotNull { transferUtility.getTransferById(it.thumbnailAwsId) }
        )
        /**
         * A transfer that is still running, paused or failed ends the call here, which leaves the
         * request to the listener call made when the last transfer completes.
         */
        if (uploads.any { it.state != TransferState.COMPLETED }) {
            return
        }

        Timber.d("All uploads for %s have completed.", mlsNumber)

        /**
         * Each clip becomes a four-key map. The order value is sent as stored, so the position in
         * this list does not set it by itself.
         */
        val clips = videoClips.map {
            mapOf(
                "duration" to it.duration,
                "order" to it.order,
                "file" to it.videoName,
                "thumbnail" to it.thumbnailName
            )
        }
        val clipsJson = gson.toJson(clips, ClipListTypeToken().type)
        // The request runs on the caller's (single) thread, so the next call sees the status it sets.
        harService
            .createVideoTour(mlsNumber, clipsJson)
            .flatMapCompletable {
                // Only a status of exactly "ok" counts as success. Any other value becomes an
                // ApiException carrying the server message, which the error handler below logs.
                when {
                    it.status == "ok" -> Completable.complete()
                    else -> Completable.error(Callable { ApiException(it.message) })
                }
            }
            .subscribe({
                // Files and queue rows are removed only after the server accepted the request, so
                // a failed request leaves both in place.
                deleteLocalFiles(mlsNumber)
                appDatabase.listingCacheDao.updateVideoStatusOnly(
                    ListingVideoStatus.PROCESSING,
                    mlsNumber
                )
            }, {
                Timber.e(it, "Creating video tour failed.")
                // A failed request resets the listing to NEW but keeps the queue rows and the
                // files on disk.
                appDatabase.listingCacheDao.updateVideoStatusOnly(
                    ListingVideoStatus.NEW,
                    mlsNumber
                )
            })
    }

    /**
     * Deletes each queued clip's video and thumbnail file by its Uri path, then all queue rows for
     * the listing. The files go first because those rows are where their paths are read from. A
     * delete that fails, for example on a path that does not exist, only returns false and is
     * ignored.
     */
    private fun deleteLocalFiles(mlsNumber: String) {
        appDatabase.queueVideoClipDao
            .selectByMlsNumber(mlsNumber)
            .forEach {
                File(it.video.path!!).delete()
                File(it.thumbnail.path!!).delete()
            }
        appDatabase.queueVideoClipDao.deleteByMlsNumber(mlsNumber)
    }

    /**
     * Resumes each stored transfer for the listing and attaches a new UploadListener, so resumed
     * transfers drive the same progress and tour callbacks as new ones. When resume returns null,
     * that transfer is skipped.
     */
    private fun resumeUploads(mlsNumber: String) {
        val videoClips = appDatabase.queueVideoClipDao.selectByMlsNumber(mlsNumber)
        videoClips.forEach { clip ->
            if (clip.videoAwsId > -1) {
                transferUtility
                    .resume(clip.videoAwsId)
                    ?.setTransferListener(UploadListener(this, mlsNumber))
            }
            if (clip.thumbnailAwsId > -1) {
                transferUtility
                    .resume(clip.thumbnailAwsId)
                    ?.setTransferListener(UploadListener(this, mlsNumber))
            }
        }
    }

    /**
     * Stores the mean of per-clip progress. A local clip's share is its video plus thumbnail bytes
     * sent over their combined total, and a remote clip counts as done. Example: a local clip with
     * 30 of 100 bytes sent plus one remote clip gives (0.3 + 1.0) / 2 = 0.65.
     */
    private fun updateUploadProgress(mlsNumber: String) {
        val videoClips = appDatabase.queueVideoClipDao.selectByMlsNumber(mlsNumber)

        val progresses = videoClips
            .map {
                return@map when (it.source) {
                    VideoClipSource.LOCAL -> {
                        var numerator = 0L
                        var denominator = 0L
                        if (it.videoAwsId > -1) {
                            val transfer = transferUtility.getTransferById(it.videoAwsId)
                            if (transfer != null) {
                                numerator += transfer.bytesTransferred
                                denominator += transfer.bytesTotal
                            }
                        }
                        if (it.thumbnailAwsId > -1) {
                            val transfer = transferUtility.getTransferById(it.thumbnailAwsId)
                            if (transfer != null) {
                                numerator += transfer.bytesTransferred
                                denominator += transfer.bytesTotal
                            }
                        }
                        // A zero total, such as for a clip whose transfers are unknown, counts as
                        // complete instead of dividing by zero. The cap keeps the share at 1, so
                        // 150 sent of 100 total gives 1.0.
                        if (0L < denominator) {
                            return@map (numerator.toFloat() / denominator).coerceAtMost(1f)
                        }
                        1.0f
                    }
                    VideoClipSource.REMOTE -> 1.0f
                }
            }
        // Once the tour was requested the queue rows are gone, and there is no progress to store.
        if (progresses.isEmpty()) {
            return
        }
        val progress = progresses.average().toFloat()

        appDatabase.listingCacheDao.updateUploadProgress(progress, mlsNumber)
    }

    /**
     * After an upload with local clips has started, this list holds their remote addresses rather
     * than local paths, even while the transfers are still running.
     */
    fun observeVideoClips(mlsNumber: String): Observable<List<VideoClip>> {
        return appDatabase.videoClipDao.selectByMlsNumberObservable(mlsNumber)
    }

    /**
     * Clears the clips, resets the listing to NEW with zero progress and removes queued files only
     * after the server call succeeds. If the call fails, the database is untouched and the error
     * reaches the subscriber.
     */
    fun deleteVideo(mlsNumber: String): Completable {
        return harService
            .deleteVideo(mlsNumber)
            .ignoreElement()
            .andThen(CompletableSource {
                appDatabase.videoClipDao.deleteByMlsNumber(mlsNumber)
                appDatabase.listingCacheDao
                    .updateVideoStatus(ListingVideoStatus.NEW, null, null, null, 0.0f, mlsNumber)
                deleteLocalFiles(mlsNumber)
                it.onComplete()
            })
    }

    /**
     * Only the status changes, to APPROVED. Clips and queue rows are left as they are.
     */
    fun approveVideo(mlsNumber: String): Completable {
        return harService
            .approveVideo(mlsNumber)
            .ignoreElement()
            .andThen(CompletableSource {
                appDatabase.listingCacheDao
                    .updateVideoStatusOnly(ListingVideoStatus.APPROVED, mlsNumber)
                it.onComplete()
            })
    }

    /**
     * Performs the same database and file cleanup as deleteVideo, but after the reject call
     * succeeds.
     */
    fun rejectVideo(mlsNumber: String): Completable {
        return harService
            .rejectVideo(mlsNumber)
            .ignoreElement()
            .andThen(CompletableSource {
                appDatabase.videoClipDao.deleteByMlsNumber(mlsNumber)
                appDatabase.listingCacheDao
                    .updateVideoStatus(ListingVideoStatus.NEW, null, null, null, 0.0f, mlsNumber)
                deleteLocalFiles(mlsNumber)
                it.onComplete()
            })
    }

    /**
     * Fire-and-forget: on the io scheduler it picks listings that are still UPLOADING with
     * progress below 1 and re-attaches their transfers. Errors are only logged. A listing at
     * progress 1 that has not yet moved to PROCESSING is not picked up here.
     */
    fun resumePendingUploads() {
        Completable
            .create { appDatabase
                .listingCacheDao
                .selectAll()
                .filter { it.videoStatus == ListingVideoStatus.UPLOADING && it.uploadProgress < 1.0f }
                .forEach {
                    appDatabase.listingCacheDao.updateVideoStatusOnly(
                        ListingVideoStatus.UPLOADING,
                        it.mlsNumber
                    )
                    resumeUploads(it.mlsNumber)
                }

                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({}, { Timber.e(it)
            })
    }

    /**
     * Nothing runs until the returned Completable is subscribed, and no scheduler is set here, so
     * the work runs on the subscriber's thread. The status is set to UPLOADING first because
     * createVideoTour requires it before sending anything.
     */
    fun uploadVideoClips(mlsNumber: String, videoClips: List<VideoClip>): Completable {
        return Completable
            .create {
                appDatabase
                    .listingCacheDao
                    .updateVideoStatusOnly(ListingVideoStatus.UPLOADING, mlsNumber)
                Timber.d("UPDATED STATUS to UPLOADING")

                val queueVideoClips = videoClips.map { it.toQueueVideoClip() }
                // This is also true for an empty list. An empty list takes the same path and sends
                // the server an empty clip list.
                val localFreePipeline = queueVideoClips.isEmpty()
                        || queueVideoClips.none { it.source == VideoClipSource.LOCAL }
                if (localFreePipeline) {
                    // Nothing to upload, so the video tour can be created right away.
                    appDatabase.runInTransaction {
                        appDatabase
                            .listingCacheDao
                            .updateUploadProgress(1f, mlsNumber)
                        appDatabase
                            .queueVideoClipDao
                            .deleteByMlsNumber(mlsNumber)
                        queueVideoClips.forEach {
                            appDatabase.queueVideoClipDao.insert(it)
                        }
                    }
                    // The tour is requested on the single scheduler, which the listeners also use,
                    // so this request does not run alongside another createVideoTour call.
                    Completable
                        .complete()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.single())
                        .subscribe({
                            createVideoTour(mlsNumber)
                        }, {
                            Timber.e(it)
                        })
                } else {
                    // Both the visible clip list and the queue are replaced inside one
                    // transaction, so the two tables change together or not at all.
                    appDatabase.runInTransaction {
                        appDatabase
                            .videoClipDao
                            .deleteByMlsNumber(mlsNumber)
                        appDatabase
                            .queueVideoClipDao
                            .deleteByMlsNumber(mlsNumber)
                        videoClips.forEach { videoClip ->
                            val clip = when(videoClip.source) {
                                // Remote clips are kept as given. Local ones are saved with the
                                // remote address they will have after upload, built from the
                                // listing number and the file name.
                                VideoClipSource.REMOTE -> videoClip
                                VideoClipSource.LOCAL -> {
                                    val videoUrl =
                                        "https://content.listingmedia.example/videos/listings/" + mlsNumber + "/" + videoClip.videoName
                                    val thumbnailUrl =
                                        "https://content.listingmedia.example/videos/listings/" + mlsNumber + "/" + videoClip.thumbnailName
                                    videoClip.copy(
                                        source = VideoClipSource.REMOTE,
                                        video = Uri.parse(videoUrl),
                                        thumbnail = Uri.parse(thumbnailUrl)
                                    )
                                }
                            }
                            appDatabase.videoClipDao.insert(clip)
                        }
                        queueVideoClips.forEach {
                            // -1 marks a clip with no transfer. createVideoTour, resumeUploads and
                            // updateUploadProgress all skip such ids, so remote clips never wait
                            // on a transfer.
                            var videoAwsId = -1
                            var thumbnailAwsId = -1
                            if (it.source == VideoClipSource.LOCAL) {
                                val videoFile = File(it.video.path!!)
                                // The key videos/listings/<listing>/<name> matches the path of the
                                // address written to videoClipDao above. PublicRead lets that
                                // address be fetched without credentials.
                                val video = transferUtility.upload(
                                    amazonS3BucketName,
                                    String.format(
                                        "videos/listings/%s/%s",
                                        mlsNumber,
                                        it.videoName
                                    ),
                                    videoFile,
                                    CannedAccessControlList.PublicRead
                                )
                                // Each transfer gets its own listener, because whichever transfer
                                // completes last is the one whose callback sends the tour request.
                                video.setTransferListener(UploadListener(this, mlsNumber))

                                val thumbnailFile = File(it.thumbnail.path!!)
                                val thumbnail = transferUtility.upload(
                                    amazonS3BucketName,
                                    String.format(
                                        "videos/listings/%s/%s",
                                        mlsNumber,
                                        it.thumbnailName
                                    ),
                                    thumbnailFile,
                                    CannedAccessControlList.PublicRead
                                )
                                thumbnail.setTransferListener(UploadListener(this, mlsNumber))

                                videoAwsId = video.id
                                thumbnailAwsId = thumbnail.id
                            }

                            // The queue row keeps the ids TransferUtility assigned, and later
                            // calls use them to find the transfers again.
                            appDatabase.queueVideoClipDao.insert(
                                it.copy(
                                    videoAwsId = videoAwsId,
                                    thumbnailAwsId = thumbnailAwsId
                                )
                            )
                        }
                    }
                }

            // Completes as soon as the transfers are started and the rows are written. It does not
            // wait for the uploads themselves.
            it.onComplete()
        }
    }

    /**
     * Forwards TransferUtility callbacks for one listing to its VideoDataManager and moves the
     * database work off the callback thread.
     */
    class UploadListener(
        val videoDataManager: VideoDataManager,
        val mlsNumber: String
    ) :
        TransferListener {
        /**
         * Any failed transfer resets the whole listing to NEW with progress 0. The listing's other
         * transfers are not cancelled here.
         */
        override fun onError(id: Int, ex: Exception) {
            Timber.e(ex, id.toString())

            Completable
                .complete()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    videoDataManager.appDatabase.listingCacheDao.updateVideoStatus(
                        ListingVideoStatus.NEW,
                        null,
                        null,
                        null,
                        0.0f,
                        mlsNumber
                    )
                }, {
                    Timber.e(it)
                })
        }

        /**
         * The passed byte counts are not used. Each tick recomputes the total from all of the
         * listing's transfers, so ticks from different transfers cannot overwrite each other with
         * partial values.
         */
        override fun onProgressChanged(id: Int, bytesTransferred: Long, bytesTotal: Long) {
            Completable
                .complete()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe({
                    videoDataManager.updateUploadProgress(mlsNumber)
                }, {
                    Timber.e(it)
                })
        }

        override fun onStateChanged(id: Int, state: TransferState) {
            // Every completion leads to a tour check, and createVideoTour decides whether this
            // transfer was the last one pending.
            if (state == TransferState.COMPLETED) {
                Completable
                    .complete()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe({
                        videoDataManager.createVideoTour(mlsNumber)
                    }, {
                        Timber.e(it)
                    })
            }
        }
    }
}
