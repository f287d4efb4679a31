/*
 * Central data layer that combines a network service, a local database, shared preferences and
 * WorkManager, and hands Rx streams to callers. Sign-in stores the user and schedules a push token
 * upload, while sign-out first removes the token on the server and then wipes the session, the
 * queued clip files and every table. The listing streams fetch once from the server, write the
 * result into the cache tables inside a transaction, and combine that fetch with live database
 * queries so local state overrides server values. Most methods return cold Singles, Completables
 * or Observables that do nothing until subscribed; markNotificationAsRead and clearSession
 * subscribe on their own.
 */
package com.melrerex.media_uploader.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.CookieManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.melrerex.media_uploader.data.model.GoogleLocationSettingsResult
import com.melrerex.media_uploader.data.model.Listing
import com.melrerex.media_uploader.data.model.ListingAudio
import com.melrerex.media_uploader.data.model.ListingCache
import com.melrerex.media_uploader.data.model.ListingDetails
import com.melrerex.media_uploader.data.model.ListingMediaDetailsContainer
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.data.model.listingVideoStatusFromString
import com.melrerex.media_uploader.data.model.ListingVirtualTour
import com.melrerex.media_uploader.data.model.MessageException
import com.melrerex.media_uploader.data.model.User
import com.melrerex.media_uploader.data.model.VideoClip
import com.melrerex.media_uploader.util.md5
import com.melrerex.media_uploader.util.normalizeUri
import com.melrerex.media_uploader.workers.FcmSendTokenWorker
import com.squareup.picasso.Picasso
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.apache.commons.lang3.StringUtils
import org.threeten.bp.LocalDateTime
import timber.log.Timber

class HarRepository(
    private val context: Context,
    private val harService: HarService,
    private val appDatabase: AppDatabase,
    private val sharedPreferences: SharedPreferences,
    private val preferenceHelper: AppPreferences,
    private val workManager: WorkManager
) {
    /**
     * Serialized so that emissions from several threads reach subscribers one at a time; being a
     * PublishRelay, it hands each subscriber only values sent after it subscribed, and it never
     * terminates.
     */
    val relay: Relay<Any> = PublishRelay.create<Any>().toSerialized()

    fun checkLocationSettings(locationSettingsRequest: LocationSettingsRequest): Single<GoogleLocationSettingsResult> {
        // Adapts the Play services Task callback into a Single, so a resolvable settings problem
        // arrives as a success value rather than an error.
        return Single.create { emitter ->
            LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener { responseTask ->
                    if (!emitter.isDisposed) {
                        try {
                            // getResult rethrows a failed Task as ApiException, which sends
                            // control into the catch block below.
                            responseTask.getResult(ApiException::class.java)
                            emitter.onSuccess(GoogleLocationSettingsResult.Success)
                        } catch (e: ApiException) {
                            // Only two status codes are mapped: RESOLUTION_REQUIRED keeps the
                            // exception so the caller can start the resolution, and
                            // SETTINGS_CHANGE_UNAVAILABLE becomes a fixed result.
                            when (e.statusCode) {
                                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> emitter.onSuccess(
                                    GoogleLocationSettingsResult.ResolutionRequired(
                                        e
                                    )
                                )
                                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> emitter.onSuccess(
                                    GoogleLocationSettingsResult.SettingsChangeUnavailable
                                )
                            }
                        }
                    }
                }
                .addOnFailureListener { emitter.onError(it) }
        }
    }

    /**
     * Reads the stored user on every call instead of caching it, so it reflects setUser(null)
     * after sign-out.
     */
    fun getCurrentUser() = preferenceHelper.user

    //
    // sign-in
    //

    fun signIn(username: String, password: String, fromCustomer: Boolean): Single<User> {
        // The password is sent as its md5 hash, and the flag picks the role string: true sends
        // "realtor", false sends "consumer".
        return harService.signIn(username, password.md5(), if (fromCustomer) "realtor" else "consumer")
            .map { it.toUser() }
            .doOnSuccess { user ->
                user.preloadUserPhotos()

                // The user is stored before the token work is scheduled, so that work runs after a
                // user is present.
                preferenceHelper.setUser(user)

                // Forcing a refresh clears SERVER_TOKEN_UPDATED, so the token is sent again for
                // the newly signed-in account.
                scheduleSendToken(addServerTokenForceRefresh = true)
            }
    }

    private fun User.preloadUserPhotos() {
        photoSmall?.also { Picasso.get().load(it) }
        photoLarge?.also { Picasso.get().load(it) }
    }

    //
    // sign-out
    //

    fun signOut(): Completable {
        // clearSession runs only after the server call succeeds; if removing the token fails, the
        // Completable errors and the local session stays intact.
        return removePushToken()
            .andThen(CompletableSource {
                clearSession()

                it.onComplete()
            })
    }

    /**
     * The SERVER_TOKEN_UPDATED flag is cleared only after the server confirms removal, so a failed
     * call leaves it set.
     */
    private fun removePushToken(): Completable {
        return harService
            .removePushToken(getCurrentUser().userId)
            .doAfterSuccess { sharedPreferences.edit { remove("SERVER_TOKEN_UPDATED") } }
            .ignoreElement()
    }

    /**
     * The user is cleared first, then media cleanup runs fire-and-forget on the io scheduler, so
     * this method returns before files and tables are gone; cleanup errors are only logged.
     */
    fun clearSession() {
        preferenceHelper.setUser(null)

        clearLocalMedia().subscribe({}, { Timber.e(it) })

        CookieManager.getInstance().removeAllCookie()

        NotificationManagerCompat.from(context).cancelAll()
    }

    // Deletes the queued clip files, then the local database, on the io scheduler
    private fun clearLocalMedia(): Completable {
        return Completable.create { emitter ->
            appDatabase.queueVideoClipDao().selectAll().forEach {
                listOf(it.video, it.thumbnail).forEach {
                    it.path?.also {
                        File(it).delete()
                    }
                }
            }

            appDatabase.clearAllTables()

            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * memberNumber is read and converted when this method is called, not on subscribe, so a null
     * or non-numeric value throws right away instead of arriving as a Single error.
     */
    fun getEditLinkUrl() = harService.getListingsEditLink(getCurrentUser().memberNumber!!.toInt())
        .map { normalizeUri(it.url) }

    /**
     * Fire-and-forget call on the io scheduler; a failure is logged and not reported to the
     * caller.
     */
    fun markNotificationAsRead(id: Int) {
        harService.markNotificationAsRead(id)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Timber.e(it, "Marking notification as read failed.") })
    }

    fun getNotifications(page: Int?, pageSize: Int?) = harService.getNotifications(page, pageSize)
        .map { it.toNotifications() }

    fun deleteNotification(notificationId: Int) = harService.deleteNotification(notificationId)
    fun deleteAllNotifications() = harService.deleteAllNotifications()

    fun addPushToken(token: String): Completable {
        return harService.addPushToken(getCurrentUser().userId, token)
            .flatMapCompletable {
                when {
                    // The status check ignores case, so "OK" and "ok" both complete, while any
                    // other status becomes an error carrying the status and message.
                    StringUtils.equalsIgnoreCase(it.status, "ok") -> Completable.complete()
                    else -> Completable.error(
                        MessageException(
                            "API returned not ok! {status='${it.status}', message='${it.message}'}"
                        ))
                }
            }
    }

    fun observeListings(): Observable<List<Listing>> {
        // Listings that toListing maps to null are dropped. The cache writes run in one
        // transaction: a partial insert keyed by MLS number with its status, then an update of the
        // server fields that also receives UPLOADING as its final argument.
        val apiObservable = harService.listings().map { it.mapNotNull { it.toListing() } }.toObservable()
            .doOnNext { listings ->
                appDatabase.runInTransaction(Runnable {
                    listings.forEach {
                        appDatabase.listingCacheDao().insertPartially(it.mlsNumber, it.videoStatus)
                        appDatabase.listingCacheDao().updateIfNotStatus(
                            it.photoUrl,
                            it.photosCount,
                            it.videoStatus,
                            it.uploadProgress,
                            it.videoUrl,
                            null,
                            null,
                            it.mlsNumber,
                            ListingVideoStatus.UPLOADING
                        )
                    }
                })
            }
        // This query emits again on every change to the cache table, which keeps the combined
        // stream alive after the single API emission.
        val dbObservable = appDatabase.listingCacheDao().selectAllObservable()

        // combineLatest emits nothing until the API call returns. For example, if the API reports
        // NEW while the cache row holds UPLOADING at 0.4, the listing comes out UPLOADING with
        // progress 0.4. A null cached status keeps the API status, and listings without a cache
        // row pass through unchanged.
        return Observable.combineLatest(apiObservable, dbObservable) { listings: List<Listing>, dbListings: List<ListingCache> ->
            listings.map { listing ->
                dbListings.firstOrNull { it.mlsNumber == listing.mlsNumber }?.let { dbListing ->
                    if (dbListing.videoStatus != null) {
                        listing.copy(
                            photoUrl = dbListing.photoUrl,
                            photosCount = dbListing.photosCount,
                            videoStatus = dbListing.videoStatus,
                            videoUrl = dbListing.videoUrl,
                            uploadProgress = dbListing.uploadProgress
                        )
                    } else {
                        listing.copy(
                            photoUrl = dbListing.photoUrl,
                            photosCount = dbListing.photosCount,
                            videoUrl = dbListing.videoUrl,
                            uploadProgress = dbListing.uploadProgress
                        )
                    }
                } ?: listing
            }
        }
    }

    fun observeListingDetails(mlsNumber: String, errorMessage: String? = null):
            Observable<ListingDetails> {

        // Fetched once per subscription; each result is written to the database before it goes
        // into combineLatest.
        val apiObservable = harService
            .listingMediaDetails(mlsNumber, errorMessage)
            .toObservable()
            .doOnNext {
                // One transaction, so the delete and reinsert of clips and photos reach observers
                // as a single change and never as an empty interim state.
                appDatabase.runInTransaction(Runnable {
                    val videoStatus = listingVideoStatusFromString(it.videoStatus)

                    appDatabase.videoClipDao().deleteByMlsNumber(mlsNumber)

                    val photos = it.buildListingPhotos()

                    appDatabase.listingCacheDao().updatePhotosPendingOnly(
                        it.isProcessingPhotoChanges,
                        mlsNumber
                    )

                    // While the server is still processing photo changes, the stored photos are
                    // left untouched and only the pending flag is updated.
                    if (!it.isProcessingPhotoChanges) {
                        appDatabase.listingPhotoDao().deleteByMlsNumber(mlsNumber)

                        photos.forEach {
                            appDatabase.listingPhotoDao().insert(it)
                        }
                    }

                    val videoUrl = it.mediaContainer?.videoContainer?.toListingVideo()?.url
                    // A NEW status that already has a video URL is stored as OLD; for example NEW
                    // with a URL becomes OLD, while NEW without a URL stays NEW.
                    val finalVideoStatus = if (videoUrl != null &&
                        videoStatus == ListingVideoStatus.NEW
                    ) {
                        ListingVideoStatus.OLD
                    } else {
                        videoStatus
                    }
                    val streamingUrl = normalizeUri(it.streamingUrl)
                    val screenshotUrl = normalizeUri(it.screenshotUrl)

                    appDatabase.listingCacheDao()
                        .insertPartially(mlsNumber, finalVideoStatus)
                    // The first photo URL and the photo count come from the server list, even when
                    // the local photos were left untouched above; the upload progress is reset to
                    // 0.
                    appDatabase.listingCacheDao()
                        .updateIfNotStatus(
                            photos.firstOrNull()?.url,
                            photos.size,
                            finalVideoStatus, 0f, videoUrl, streamingUrl,
                            screenshotUrl, mlsNumber, ListingVideoStatus.UPLOADING
                        )

                    // Clips for this MLS number were deleted at the start of the transaction, so
                    // they are replaced here rather than duplicated.
                    it.buildVideoClips().forEach {
                        appDatabase.videoClipDao().insert(it)
                    }

                    // Audio is written only when the server URL is not blank; a duration that
                    // cannot be parsed is stored as 0.
                    it.mediaContainer?.audioContainer?.let { audioContainer ->
                        if (!audioContainer.url.isNullOrBlank()) {
                            appDatabase.listingCacheDao().updateAudio(
                                normalizeUri(audioContainer.url),
                                audioContainer.duration?.toFloatOrNull() ?: 0f,
                                mlsNumber
                            )
                        }
                    }
                })
            }

        // The first emission waits for the API result and for all three database queries; a
        // missing cache row is replaced by ListingCache.EMPTY so the cache source still emits.
        return Observable.combineLatest(
            apiObservable,
            appDatabase.listingCacheDao().selectByMlsNumberObservable(mlsNumber).map {
                it.firstOrNull() ?: ListingCache.EMPTY
            },
            appDatabase.listingPhotoDao().selectByMlsNumberObservable(mlsNumber),
            appDatabase.videoClipDao().selectByMlsNumberObservable(mlsNumber)
        ) { container, cache, photos, videoClips -> buildListingDetails(container, cache, photos, videoClips) }
    }

    /**
     * Listing metadata and URLs come from the API container, photos and clips from the database
     * tables, and status, progress and audio from the cache row.
     */
    private fun buildListingDetails(
        container: ListingMediaDetailsContainer,
        cache: ListingCache,
        photosFromRoom: List<ListingPhoto>,
        videoClipsFromRoom: List<VideoClip>
    ): ListingDetails {
        val videos = container.mediaContainer

        return ListingDetails(
            uid = container.listingInfo.uid,
            listingId = container.listingInfo.listingId?.toLongOrNull(),
            officeListId = container.listingInfo.officeListId,
            agentListId = container.listingInfo.agentListId,
            mlsNumber = container.listingInfo.mlsNumber,
            videoUrl = normalizeUri(container.previewUrl),
            videoStreamingUrl = normalizeUri(container.streamingUrl),
            videoScreenshotUrl = normalizeUri(container.screenshotUrl),
            address = container.listingInfo.address.orEmpty(),
            city = container.listingInfo.city.orEmpty(),
            state = container.listingInfo.state.orEmpty(),
            zipCode = container.listingInfo.zipCode.orEmpty(),
            photos = photosFromRoom,
            processingPhotoChanges = container.isProcessingPhotoChanges,
            price = container.listingInfo.price?.toDoubleOrNull()?.toInt() ?: 0,
            shareUrl = normalizeUri(container.listingInfo.previewUrl),
            floorsCount = container.listingInfo.floorsCount
                ?.toDoubleOrNull()
                ?.toInt() ?: 1
            ,
            virtualTour = container.virtualTourContainer?.toListingVirtualTour(
                container.listingInfo.floorsCount
                    ?.toDoubleOrNull()
                    ?.toInt() ?: 1
            ) ?: ListingVirtualTour.buildDefault(
                container.listingInfo.floorsCount
                    ?.toDoubleOrNull()
                    ?.toInt() ?: 1
            ),
            photosEditable = container.listingInfo.arePhotosEditable(),
            videoEditable = container.listingInfo.isVideoEditable,
            audioEditable = container.listingInfo.isAudioEditable,
            mlsStatus = container.listingInfo.mlsStatus,
            videoStatus = cache.videoStatus!!,
            // Server audio is only kept while the cache still has an audio url; otherwise the cached audio is used
            audio = videos?.audioContainer?.toListingAudio()?.let {
                // For example, server audio plus a cached URL keeps the server metadata but takes
                // the URL and duration from the cache, while server audio with no cached URL gives
                // null, and the fallback below then also gives null.
                if (cache.audioUrl != null) {
                    it.copy(url = cache.audioUrl, duration = cache.audioDuration)
                } else {
                    null
                }
            } ?: cache.audioUrl?.let {
                // Used when the server sends no audio but the cache holds a URL; the creation date
                // is the moment the details are built, so it changes on every emission.
                ListingAudio(
                    url = cache.audioUrl,
                    duration = cache.audioDuration,
                    source = "cache",
                    createdDate = LocalDateTime.now()
                )
            },
            videoMaxDuration = container.videoMaxDuration?.toIntOrNull() ?: 0,
            video = container.mediaContainer?.videoContainer?.toListingVideo(),
            videoClips = videoClipsFromRoom,
            uploadProgress = cache.uploadProgress
        )
    }

    fun resetPassword(userName: String) = harService.resetPassword(userName)
        .flatMap {
            // Unlike addPushToken, this compares with "ok" case-sensitively; on success the server
            // message is returned, otherwise it becomes the error message.
            if (StringUtils.equals(it.status, "ok")) {
                Single.just(it.message)
            } else {
                Single.error(MessageException(it.message))
            }
        }
    @SuppressLint("ApplySharedPref")
    fun scheduleSendToken(addServerTokenForceRefresh: Boolean = false) {
        // commit = true writes the removal to disk at once, before the work request is enqueued.
        if (addServerTokenForceRefresh) {
            sharedPreferences.edit(commit = true) { remove("SERVER_TOKEN_UPDATED") }
        }

        // The token is sent once a network connection is available
        val work = OneTimeWorkRequestBuilder<FcmSendTokenWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()

        // With KEEP, a call made while a send is still pending or running adds no second request,
        // so repeated calls never queue duplicates.
        workManager.enqueueUniqueWork("fcm-send-token", ExistingWorkPolicy.KEEP, work)
    }

    fun updateVideoStatus(
        mlsNumber: String,
        videoStatus: ListingVideoStatus,
        previewUri: Uri?,
        streamingUrl: Uri?,
        screenshotUrl: Uri?
    ) {
        // Runs on the caller's thread as a direct database write and always resets the upload
        // progress to 0.
        appDatabase.listingCacheDao().updateVideoStatus(
            videoStatus,
            previewUri,
            streamingUrl,
            screenshotUrl,
            0f,
            mlsNumber
        )
    }
}
