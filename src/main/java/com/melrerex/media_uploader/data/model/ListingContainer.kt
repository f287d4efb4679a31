/*
 * Listing record read from server JSON by Gson, with keys bound through SerializedName, and turned
 * into the app's Listing by toListing. Missing text fields become empty strings, the photo and
 * video strings go through normalizeUri, and photos_count is parsed with 0 as the fallback. An
 * existing video turns status NEW into OLD.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName
import com.melrerex.media_uploader.util.normalizeUri
import timber.log.Timber

class ListingContainer(
    @SerializedName("mlsnum")
    val mlsNumber: String,
    @SerializedName("fullstreetaddress")
    val address: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("zip")
    val zipCode: String?,
    @SerializedName("photoprimary")
    val photo: String?,
    @SerializedName("photos_count")
    val photosCount: String?,
    @SerializedName("status_short")
    val mlsStatus: String,
    @SerializedName("create_video_status")
    val videoStatus: String,
    @SerializedName("current_video_url")
    val videoUrl: String
) {
    // returns null if the listing could not be converted
    fun toListing(): Listing? = try {
        // If this throws, the catch below logs the error and the method returns null.
        val switchedStatus = listingVideoStatusFromString(videoStatus)
        // replace new with old for listings with an existing video
        val currentVideoUrl = videoUrl.normalizeUri()
        // For example, a status that parses to NEW with a video string that normalizes to a Uri
        // gives OLD, while a string that normalizes to null keeps NEW.
        val finalVideoStatus =
            if (currentVideoUrl != null && switchedStatus == ListingVideoStatus.NEW) {
                ListingVideoStatus.OLD
            } else {
                switchedStatus
            }

        Listing(
            mlsNumber,
            address.orEmpty(),
            city.orEmpty(),
            state.orEmpty(),
            zipCode.orEmpty(),
            photo.normalizeUri(),
            photosCount?.toIntOrNull() ?: 0,
            mlsStatus,
            finalVideoStatus,
            currentVideoUrl,
            -1F  // default progress
        )
    } catch (exception: Exception) {
        // Logged with the mlsNumber so a dropped listing can be traced.
        Timber.e(exception, "mlsNumber: $mlsNumber")
        null
    }
}
