/*
 * Manages virtual tours by combining calls to HarService, direct S3 uploads and values cached in
 * AppPreferences. Tour creation, link edits, publishing and deletion are plain remote calls.
 * Registered cameras, the selected camera, the intro flag and room names are read from and written
 * to preferences. observeRoomNames serves room names from preferences and calls loadRoomNames to
 * refresh them, and that result comes back through the same preference stream. saveChanges first
 * uploads the files of new or changed photos to S3, then sends one request listing every add,
 * update and delete action.
 */
package com.melrerex.media_uploader.data

import android.annotation.SuppressLint
import android.content.Context
import com.amazonaws.AbortedException
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.amazonaws.services.s3.model.PutObjectRequest
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.melrerex.media_uploader.data.model.CreateVirtualTourResponse
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.data.model.MessageException
import com.melrerex.media_uploader.data.model.VirtualTourLinks
import com.melrerex.media_uploader.data.model.VirtualTourLinksContainer
import com.melrerex.media_uploader.data.model.VirtualTourRoomNamesContainer
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamera
import com.melrerex.media_uploader.util.handleNetworkError
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.apache.commons.lang3.StringUtils
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Only uploadFileToS3 inside saveChanges and loadRoomNames pick a scheduler. The other Rx results
 * run wherever the caller subscribes them.
 */
class VirtualTourRepository(
    context: Context,
    private val harService: HarService,
    appDatabase: AppDatabase,
    private val preferenceHelper: AppPreferences,
    private val amazonS3BucketName: String,
    private val amazonS3Client: AmazonS3Client,
    transferUtility: TransferUtility,
    okHttpClient: OkHttpClient,
    private val gson: Gson
) {

    /**
     * The subscription is neither kept nor disposed, so a load cannot be cancelled. Its only
     * output is the list saved into preferences, and errors go to handleNetworkError without
     * reaching any subscriber.
     */
    @SuppressLint("CheckResult")
    private fun loadRoomNames() {
        harService.getVirtualTourRoomNames()
            .map(VirtualTourRoomNamesContainer::toRoomNames)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                preferenceHelper::setRoomNames,
                Throwable::handleNetworkError
            )
    }

    /**
     * putObject blocks inside fromCallable, so the upload runs on the thread that subscribes. For
     * example, tourId 42 and "a.jpg" give the key "vt360/42/a.jpg" with public-read access.
     * Exceptions other than AbortedException, such as a missing file, become onError. An abort
     * completes normally.
     */
    private fun uploadFileToS3(
        tourId: Long,
        filePath: String,
        fileName: String
    ): Completable = Completable.fromCallable {
        try {
            val file = File(filePath)
            amazonS3Client.putObject(
                PutObjectRequest(
                    amazonS3BucketName,
                    "vt360/${tourId}/$fileName",
                    file
                ).withCannedAcl(CannedAccessControlList.PublicRead)
            )
        } catch (ex: AbortedException) {
            // An aborted upload is ignored
        }
    }

    fun createVirtualTour(
        uid: String,
        officeListId: String,
        agentListId: String,
        listingId: Long?,
        address: String?,
        city: String?,
        state: String?,
        zip: String?
    ): Single<Long> {

        // Null or blank values are dropped, so a null listingId or a zip of "  " is left out of
        // the request. The !! cannot throw, because the filter kept only non-null values.
        val fields = mapOf(
            "uid" to uid,
            "office_list_id" to officeListId,
            "agent_list_id" to agentListId,
            "listing_id" to listingId?.toString(),
            "address" to address,
            "city" to city,
            "state" to state,
            "zip" to zip
        )
            .filter { it.value?.isNotBlank() == true }
            .mapValues { it.value!! }

        return harService.createVirtualTour(fields)
            .flatMap {
                // A failed response can still carry an id, so the error body is parsed as the same
                // response type. Gson returns null for a null body string, and malformed JSON is
                // caught and also yields null.
                val tourId = when {
                    it.isSuccessful -> it.body()?.id
                    else -> {
                        try {
                            gson
                                .fromJson(
                                    it.errorBody()?.string(),
                                    CreateVirtualTourResponse::class.java
                                )
                                ?.id
                        } catch (ex: JsonSyntaxException) {
                            null
                        }
                    }
                }

                // Both a missing body and a missing id end up here as an error instead of emitting
                // null.
                if (tourId != null) Single.just(tourId)
                else Single.error<Long>(
                    RuntimeException(
                        "No tour id found!"
                    )
                )
            }
    }

    fun deleteVirtualTour(tourId: Long): Completable =
        harService.deleteVirtualTour(tourId)

    fun deleteVirtualTourLink(
        mlsNumber: String,
        linkIndex: Int,
        value: String
    ): Completable {

        // The link field is named by index, so linkIndex 2 becomes "URLVT2".
        val params = mapOf(
            "link" to "URLVT$linkIndex",
            "value" to value
        )

        return harService.deleteVirtualTourLink(mlsNumber, params)
            .flatMapCompletable {
                when {
                    // The comparison ignores case, so "OK" also completes. A null status fails the
                    // comparison and leads to a MessageException.
                    StringUtils.equalsIgnoreCase(it.status, "ok") -> Completable.complete()
                    else -> Completable.error(MessageException(it.message))
                }
            }
    }

    fun getRegisteredCameras(): List<RegisteredCamera> =
        preferenceHelper.getRegisteredCameras()

    /**
     * Every get and set goes straight to preferences, and nothing is cached here.
     */
    var selectedCamera: String?
        get() = preferenceHelper.getSelectedCamera()
        set(value) = preferenceHelper.setSelectedCamera(value)

    fun getVirtualTourLinks(mlsNumber: String): Single<VirtualTourLinks> =
        harService
            .getVirtualTourLinks(mlsNumber)
            .map(VirtualTourLinksContainer::toVirtualTourLinks)

    fun isShowCameraIntro(): Boolean = preferenceHelper.isShowCameraIntro()

    fun observeRegisteredCameras(): Observable<List<RegisteredCamera>> =
        preferenceHelper.observeRegisteredCameras()

    fun observeRoomNames(): Observable<List<String>> =
        preferenceHelper
            .observeRoomNames()
            // The preference hands out its stored value before it listens for changes, so a list
            // loaded in between was never seen. Changes are listened to first, then the value read.
            .let { names -> names.skip(1).mergeWith(names.take(1)) }
            .doOnNext {
                // Refreshing writes a new value to preferences, and that value comes back through
                // this chain. The stale or empty item is still passed on before the filter below.
                if (it.item.isNullOrEmpty() || it.isExpired(7L, TimeUnit.DAYS))
                    loadRoomNames()
            }
            .filter { (it.item ?: listOf()).isNotEmpty() }
            .map { it.item }

    /**
     * Only the url from the publish response is returned.
     */
    fun publishVirtualTour(
        tourId: Long,
        mlsNumber: String
    ): Single<String> = harService
        .publishVirtualTour(tourId, mlsNumber)
        .map {
            it.url
        }

    fun removeRegisteredCamera(registeredCamera: RegisteredCamera) =
        preferenceHelper.removeRegisteredCamera(registeredCamera)

    fun saveRegisteredCamera(registeredCamera: RegisteredCamera) =
        preferenceHelper.addRegisteredCamera(registeredCamera)

    fun clearShowCameraIntro() {
        preferenceHelper.setShowCameraIntro(false)
    }

    /**
     * Photos whose id is zero or below count as new. Photos that are flagged deleted are removed
     * on the server. Other photos are compared with oldPhotos by id.
     */
    fun saveChanges(
        tourId: Long,
        oldPhotos: List<ListingVirtualTourPhoto>,
        newPhotos: List<ListingVirtualTourPhoto>
    ): Completable {
        Timber.d("oldPhotos:\n%s", oldPhotos.joinToString("\n"))
        Timber.d("newPhotos:\n%s", newPhotos.joinToString("\n"))

        val addedPhotos = newPhotos
            .filter { it.id <= 0 }

        // For each new photo, the image and its thumbnail upload in parallel on the io scheduler.
        // concatMapEager starts the uploads of all photos at once but emits their action maps in
        // input order. The !! calls require both url and thumbUrl to have a path.
        val addPhotoRequests = addedPhotos
            .let { photos ->
                Observable.fromIterable(photos).concatMapEager { photo ->
                    val uploadPhotoFile = uploadFileToS3(tourId, photo.url!!.path!!, photo.fileName)
                    // New photos send an empty id, so the server tells them apart from updates.
                    val uploadThumbnailFile = uploadFileToS3(tourId, photo.thumbUrl!!.path!!, photo.thumbFileName)
                    Completable
                        .merge(
                            listOf(
                                uploadPhotoFile,
                                uploadThumbnailFile
                            )
                        )
                        .subscribeOn(Schedulers.io())
                        .toSingle {
                            // Yaw comes before pitch in the coordinate pair.
                            mapOf(
                                "action" to "add",
                                "id" to "",
                                "name" to photo.name,
                                "description" to photo.description,
                                "category" to "Floor ${photo.floorPosition}",
                                "initial_cordinate" to listOf(photo.yaw, photo.pitch),
                                "order" to photo.order,
                                "photo_file" to photo.fileName,
                                "photo_thumb" to photo.thumbFileName
                            )
                        }
                        .toObservable()
                }.toList()
            }

        // singleOrNull gives null when no old photo or more than one old photo has this id, and
        // such a photo is then skipped. A photo counts as updated only if it differs from its old
        // copy by equals.
        val updatedPhotos = newPhotos.filter { newPhoto ->
            val oldPhoto = oldPhotos
                .filter { it.id == newPhoto.id }
                .singleOrNull()

            newPhoto.id > 0 && !newPhoto.isDeleted && oldPhoto != null && newPhoto != oldPhoto
        }

        val updatePhotoRequests = updatedPhotos.let { photos ->
            Observable.fromIterable(photos).concatMapEager { photo ->
                val uploadThumbnailFile = when {
                    // On update only the thumbnail can be uploaded again. The main photo file is
                    // never uploaded here, and only its file name is sent.
                    photo.isThumbnailUpdated ->
                        uploadFileToS3(tourId, photo.thumbUrl!!.path!!, photo.thumbFileName)

                    else -> Completable.complete()
                }

                uploadThumbnailFile
                    .subscribeOn(Schedulers.io())
                    .toSingle {
                        mapOf(
                            "action" to "update",
                            "id" to photo.id,
                            "name" to photo.name,
                            "description" to photo.description,
                            "category" to "Floor ${photo.floorPosition}",
                            "initial_cordinate" to listOf(photo.yaw, photo.pitch),
                            "order" to photo.order,
                            "photo_file" to photo.fileName,
                            "photo_thumb" to photo.thumbFileName
                        )
                    }
                    .toObservable()
            }.toList()
        }

        // The list takes the ids of all photos flagged deleted, whether or not they already exist
        // on the server.
        val deletedPhotoIds = newPhotos
            .filter { it.isDeleted }
            .map { it.id }

        // This combined list is used only to tell whether anything changed.
        val updateRequests = (updatedPhotos + addedPhotos + deletedPhotoIds)

        return when {
            // No photos were added, updated or deleted,
            // simply return complete response
            updateRequests.isEmpty() -> {
                Timber.d("No changes: $updateRequests")
                // With no changes, no upload and no request take place.
                Completable.complete()
            }

            // Some photos were added, updated or deleted,
            // send request to synchronize photos changes
            else -> Single.zip(
                addPhotoRequests,
                updatePhotoRequests
            ) { added, updated ->
                added + updated
            }.flatMapCompletable { photos ->
                val body = mapOf(
                    "photos" to photos,
                    "delete_photos" to deletedPhotoIds
                )

                Timber.d("actions:")
                Timber.d(photos.joinToString("\n"))
                Timber.d("%s", mapOf("delete_photos" to deletedPhotoIds))

                // The response is logged and not checked further. Any response that arrives
                // completes the chain.
                harService
                    .saveVirtualTourPhotosChanges(tourId, body)
                    .flatMapCompletable {
                        Timber.i(it.toString())
                        Completable.complete()
                    }
            }
        }
    }

    fun updateVirtualTourLink(
        mlsNumber: String,
        linkIndex: Int,
        value: String
    ): Completable {

        // The request body has the same shape as in deleteVirtualTourLink, for example "URLVT1"
        // for index 1.
        val body = mapOf(
            "link" to "URLVT$linkIndex",
            "value" to value
        )
        return harService.updateVirtualTourLink(mlsNumber, body)
            .flatMapCompletable {
                when {
                    // As with deletion, any status other than "ok" in any case becomes a
                    // MessageException that carries the server message.
                    StringUtils.equalsIgnoreCase(it.status, "ok") -> Completable.complete()
                    else -> Completable.error(MessageException(it.message))
                }
            }
    }
}
