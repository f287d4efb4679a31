/*
 * Keeps a listing's photos in sync between the local database, S3 and the remote service.
 * observePhotos merges the cache's pending flag with the stored photo rows. syncPhotos compares an
 * old photo list with a new one and uploads photos that are only local. It then posts add, update
 * and delete entries to harService, and only after that succeeds writes the same changes locally
 * and marks photos pending. The tip methods just read and clear preference flags.
 */
package com.melrerex.media_uploader.data

import com.amazonaws.AbortedException
import com.amazonaws.services.s3.AmazonS3Client
import com.melrerex.media_uploader.data.model.ListingCache
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.data.model.ListingPhotoSource
import com.melrerex.media_uploader.data.model.MatrixResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.util.concurrent.Callable

class ListingPhotoRepository(
        private val harService: HarService,
        private val appDatabase: AppDatabase,
        private val preferenceHelper: AppPreferences,
        private val amazonS3BucketName: String,
        private val amazonS3Client: AmazonS3Client
) {
    /**
     * Millisecond time plus the photo order, e.g. "123_3.jpg", so photos uploaded in one call
     * differ by index.
     */
    private fun buildFileName(index: Int): String {
        return "${System.currentTimeMillis()}_$index.jpg"
    }

    /**
     * The object key is "matrix_media_upload/<mlsNumber>/<fileName>". An AbortedException is
     * swallowed so the Completable still completes, while any other exception becomes an error of
     * the sync.
     */
    private fun uploadPhotoAsync(mlsNumber: String, filePath: String, fileName: String): Completable {
        return Completable.fromCallable(Callable {
            try {
                val file = File(filePath)

                amazonS3Client.putObject(amazonS3BucketName, "matrix_media_upload/$mlsNumber/$fileName", file)
            } catch (ignored: AbortedException) {
                // An aborted upload completes without an error
            }
        })
    }

    /**
     * combineLatest emits only once both the cache stream and the photo stream have emitted. The
     * cache stream passes only changes of the pending flag, and an empty cache list counts as
     * ListingCache.EMPTY, so a null flag reads as false.
     */
    fun observePhotos(mlsNumber: String): Observable<Pair<Boolean, List<ListingPhoto>>> {
        return Observable.combineLatest(
                appDatabase.listingCacheDao
                        .selectByMlsNumberObservable(mlsNumber)
                        .map(FirstListingCacheMapper())
                        .distinctUntilChanged(PhotosPendingMapper()),
                appDatabase.listingPhotoDao.selectByMlsNumberObservable(mlsNumber),
                ListingCombiner()
        )
    }

    fun syncPhotos(mlsNumber: String, agentId: String?, oldPhotos: List<ListingPhoto>, newPhotos: List<ListingPhoto>): Single<Boolean> {
        Timber.d("oldPhotos:\n%s", oldPhotos.joinToString(separator = "\n"))
        Timber.d("newPhotos:\n%s", newPhotos.joinToString(separator = "\n"))

        val added = newPhotos.filter { it.source == ListingPhotoSource.LOCAL }
        // A remote photo counts as updated only when exactly one old photo has its id and differs
        // from it. singleOrNull yields null for zero or for duplicate matches. Example: old [A
        // id1, B id2] and new [A' id1 reordered, C local] give added [C], updated [A'] and deleted
        // [B].
        val updated = newPhotos.filter {
            it.source == ListingPhotoSource.REMOTE &&
                    oldPhotos.singleOrNull { oldPhoto -> oldPhoto.id == it.id }.let { oldPhoto ->
                        oldPhoto != null && it != oldPhoto
                    }
        }
        val deleted = oldPhotos.filter {
            it.source == ListingPhotoSource.REMOTE && it.id !in newPhotos.map { newPhoto -> newPhoto.id }
        }

        // concatMapEager starts the uploads together on the io scheduler but emits their "add"
        // maps in the order of added.
        val addedChanges = Observable.fromIterable(added)
                .concatMapEager { listingPhoto ->
                    val fileName = buildFileName(listingPhoto.order)

                    // The local file is read from the photo url's path.
                    uploadPhotoAsync(mlsNumber, listingPhoto.url.path!!, fileName)
                            .subscribeOn(Schedulers.io())
                            .toSingle(Callable<Map<String, Any?>> {
                                mapOf(
                                        "action" to "add",
                                        "order" to listingPhoto.order,
                                        "description" to listingPhoto.description,
                                        "url" to "s3://content.listings.example/matrix_media_upload/${listingPhoto.mlsNumber}/$fileName"
                                )
                            })
                            .toObservable()
                }
                .toList()
        val updatedChanges = Observable.fromIterable(updated)
                .map(UpdatePhotoMapper())
                .toList()
        val deletedChanges = Observable.fromIterable(deleted)
                .map(DeletePhotoMapper())
                .toList()
        val changes = added + updated + deleted

        // With nothing to change, no upload, request or database write happens, and the result is
        // false.
        if (changes.isEmpty()) {
            Timber.d("No changes: $changes")
            return Single.just(false)
        }

        // zip waits for all uploads and mappings. Any upload or service error fails the Single
        // before doOnSuccess, so the local database stays untouched.
        return Single.zip(addedChanges, updatedChanges, deletedChanges, ChangeMerger())
                .flatMap { changes ->
                    Timber.d(changes.joinToString(separator = "\n"))

                    harService.savePhotosChanges(mlsNumber, agentId, mapOf("data" to changes))
                            .flatMap(MatrixResponseMapper())
                }
                .doOnSuccess {
                    // One transaction applies the pending flag, the inserts, the updates and the
                    // deletes together, so observePhotos sees them as a single change.
                    appDatabase.runInTransaction(Runnable {
                        appDatabase.listingCacheDao.updatePhotosPendingOnly(true, mlsNumber)

                        appDatabase.listingPhotoDao.insert(added)
                        updated.forEach { appDatabase.listingPhotoDao.update(it) }
                        deleted.forEach { appDatabase.listingPhotoDao.deleteById(it.id) }
                    })
                }
    }

    fun clearShowDeletingTip() {
        preferenceHelper.setShowPhotoDeletingTipDialog(false)
    }

    fun clearShowReorderingTip() {
        preferenceHelper.setShowPhotoReorderingTipDialog(false)
    }

    fun isShowDeletingTip() = preferenceHelper.isShowPhotoDeletingTipDialog()

    fun isShowReorderingTip() = preferenceHelper.isShowPhotoReorderingTipDialog()

    /**
     * Takes the first cache row, or ListingCache.EMPTY when the query returns none.
     */
    private class FirstListingCacheMapper : Function<List<ListingCache?>, ListingCache> {
        override fun apply(it: List<ListingCache?>) =
                it.firstOrNull() ?: ListingCache.EMPTY
    }

    private class PhotosPendingMapper : Function<ListingCache, Boolean> {
        override fun apply(it: ListingCache) =
                it.photosPending ?: false
    }

    private class ListingCombiner : BiFunction<ListingCache, List<ListingPhoto>, Pair<Boolean, List<ListingPhoto>>> {
        override fun apply(listingCache: ListingCache, listingPhotos: List<ListingPhoto>) =
                Pair(
                        listingCache.photosPending ?: false,
                        listingPhotos
                )
    }

    /**
     * Keeps adds first, then updates, then deletes in the request payload.
     */
    private class ChangeMerger : Function3<List<Map<String, Any?>>, List<Map<String, Any?>>, List<Map<String, Any?>>, List<Map<String, Any?>>> {
        override fun apply(added: List<Map<String, Any?>>, updated: List<Map<String, Any?>>, deleted: List<Map<String, Any?>>) =
                added + updated + deleted
    }


    private class UpdatePhotoMapper : Function<ListingPhoto, Map<String, Any?>> {
        override fun apply(it: ListingPhoto): Map<String, Any?> {
            return mapOf(
                    "action" to "update",
                    "mid" to it.id,
                    "order" to it.order,
                    "description" to it.description
            )
        }
    }

    private class DeletePhotoMapper : Function<ListingPhoto, Map<String, Any?>> {
        override fun apply(it: ListingPhoto): Map<String, Any?> {
            return mapOf(
                    "action" to "delete",
                    "mid" to it.id
            )
        }
    }

    /**
     * Only logs the result and always gives true, so a successful sync returns true.
     */
    private class MatrixResponseMapper : Function<MatrixResponse, Single<Boolean>> {
        override fun apply(result: MatrixResponse): Single<Boolean> {
            Timber.i(result.matrixResult.toString())

            return Single.just(true)
        }
    }
}
