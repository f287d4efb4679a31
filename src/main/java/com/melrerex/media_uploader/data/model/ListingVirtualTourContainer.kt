/*
 * Gson mapping of the server's virtual tour reply, which toListingVirtualTour converts into the
 * app model; a tour id of 0 means there is no tour and yields null.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

class ListingVirtualTourContainer(
    @SerializedName("TourID") val tourId: Long,
    @SerializedName("Status") val status: String?,
    @SerializedName("ModifyDTt") val modifiedDateString: String?,
    @SerializedName("photos") val floorsContainer:
    Map<String, List<ListingVirtualTourPhotoContainer>>?,
    @SerializedName("has_photo_connection") val hasPhotoConnection: String?,
) {

    fun toListingVirtualTour(floorCount: Int): ListingVirtualTour? {
        if (tourId == 0L) {
            return null
        }

        // A missing date string makes parse throw NullPointerException and text not matching
        // yyyy-MM-dd HH:mm:ss throws DateTimeParseException; both leave the date null instead of
        // failing the conversion.
        val modifiedDate = try {
            LocalDateTime.parse(
                modifiedDateString,
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            )
        } catch (e: NullPointerException) {
            null
        } catch (e: DateTimeParseException) {
            null
        }

        // Check and create all floors, if floors are empty
        val floors = floorsContainerToFloors(floorsContainer).ifEmpty {
            // Create floorCount empty floors
            val floorsList = mutableListOf<ListingVirtualTourFloor>()
            // For floorCount 2 this adds floors 1 and 2; a floorCount below 1 leaves the list
            // empty.
            for (position in 1..floorCount) {
                floorsList.add(ListingVirtualTourFloor(position, emptyList()))
            }
            floorsList
        }

        // Thumbnail of the first photo on the first floor
        val mainPhotoUrl = floors.firstOrNull { it.position == 1 }?.photos?.firstOrNull()?.thumbUrl

        // Only the exact string "1" sets hasPhotoConnection; null, "0" or any other text gives
        // false.
        return ListingVirtualTour(
            tourId,
            virtualTourStatusFromString(status),
            modifiedDate,
            floors,
            mainPhotoUrl,
            hasPhotoConnection = hasPhotoConnection == "1"
        )
    }
}
