/*
 * ListingDetails carries one listing's identifiers, address, price, photos, video, audio and
 * upload progress, and implements Parcelable so it can be passed between Android components.
 * writeToParcel writes every constructor field in a fixed order, and CREATOR.createFromParcel
 * reads them back in that same order, so the two must always be edited together. Nullable
 * listingId, audio and video are preceded by an int presence flag, while nullable URIs rely on
 * writeParcelable and readParcelable handling null themselves. Lists are stored as a count
 * followed by each item.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class ListingDetails(
    val uid: String,
    val listingId: Long?,

    val officeListId: String,
    val agentListId: String,
    val mlsNumber: String,

    val videoUrl: Uri?,
    val videoStreamingUrl: Uri?,
    val videoScreenshotUrl: Uri?,

    val address: String,
    val city: String,
    val state: String,
    val zipCode: String,

    val photos: List<ListingPhoto>,

    val processingPhotoChanges: Boolean,

    val price: Int,
    val shareUrl: Uri?,
    val floorsCount: Int,

    val virtualTour: ListingVirtualTour,

    val photosEditable: Boolean,
    val videoEditable: Boolean,
    val audioEditable: Boolean,

    val mlsStatus: String,

    val videoStatus: ListingVideoStatus,
    val audio: ListingAudio?,
    val videoMaxDuration: Int,
    val video: ListingVideo?,
    val videoClips: List<VideoClip>,

    val uploadProgress: Float
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ListingDetails> {
        override fun createFromParcel(parcel: Parcel): ListingDetails {
            // Each read must match the write order exactly, because one missing or extra read
            // shifts every later field. Strings read with !! throw NullPointerException if a null
            // string was written. videoStatus is rebuilt with valueOf, which throws
            // IllegalArgumentException for a name that is not one of its constants.
            return ListingDetails(
                uid = parcel.readString()!!,
                listingId = if (parcel.readInt() != 0) parcel.readLong() else null,
                officeListId = parcel.readString()!!,
                agentListId = parcel.readString()!!,
                mlsNumber = parcel.readString()!!,
                videoUrl = parcel.readParcelable(ListingDetails::class.java.classLoader),
                videoStreamingUrl = parcel.readParcelable(ListingDetails::class.java.classLoader),
                videoScreenshotUrl = parcel.readParcelable(ListingDetails::class.java.classLoader),
                address = parcel.readString()!!,
                city = parcel.readString()!!,
                state = parcel.readString()!!,
                zipCode = parcel.readString()!!,
                photos = ArrayList<ListingPhoto>().apply {
                    // The count comes from the size written in writeToParcel, and each iteration
                    // consumes one photo's fields. A count of 0 yields an empty list.
                    repeat(parcel.readInt()) {
                        add(ListingPhoto.CREATOR.createFromParcel(parcel))
                    }
                },
                processingPhotoChanges = parcel.readInt() != 0,
                price = parcel.readInt(),
                shareUrl = parcel.readParcelable(ListingDetails::class.java.classLoader),
                floorsCount = parcel.readInt(),
                virtualTour = ListingVirtualTour.CREATOR.createFromParcel(parcel),
                photosEditable = parcel.readInt() != 0,
                videoEditable = parcel.readInt() != 0,
                audioEditable = parcel.readInt() != 0,
                mlsStatus = parcel.readString()!!,
                videoStatus = ListingVideoStatus.valueOf(parcel.readString()!!),
                audio = if (parcel.readInt() != 0) parcel.readParcelable(ListingAudio::class.java.classLoader) else null,
                videoMaxDuration = parcel.readInt(),
                video = if (parcel.readInt() != 0) ListingVideo.CREATOR.createFromParcel(parcel) else null,
                videoClips = ArrayList<VideoClip>().apply {
                    // Uses the clip count written just before the clips, so with 2 clips this loop
                    // runs twice and then uploadProgress is read.
                    repeat(parcel.readInt()) {
                        add(VideoClip.createFromParcel(parcel))
                    }
                },
                uploadProgress = parcel.readFloat()
            )
        }

        /**
         * Parcel calls this when reading typed arrays and fills in the null slots afterwards.
         */
        override fun newArray(size: Int): Array<ListingDetails?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 0 means none of the written fields carry file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        // Writes flag 1 followed by the long, or flag 0 alone, and the reader checks the flag
        // before calling readLong.
        if (listingId != null) {
            parcel.writeInt(1)
            parcel.writeLong(listingId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(officeListId)
        parcel.writeString(agentListId)
        parcel.writeString(mlsNumber)
        // No presence flag is needed because writeParcelable records null and readParcelable
        // returns it.
        parcel.writeParcelable(videoUrl, flags)
        parcel.writeParcelable(videoStreamingUrl, flags)
        parcel.writeParcelable(videoScreenshotUrl, flags)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(zipCode)
        parcel.writeInt(photos.size)
        photos.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(if (processingPhotoChanges) 1 else 0)
        parcel.writeInt(price)
        parcel.writeParcelable(shareUrl, flags)
        parcel.writeInt(floorsCount)
        virtualTour.writeToParcel(parcel, 0)
        parcel.writeInt(if (photosEditable) 1 else 0)
        parcel.writeInt(if (videoEditable) 1 else 0)
        parcel.writeInt(if (audioEditable) 1 else 0)
        parcel.writeString(mlsStatus)
        // The enum is stored by name, so it survives reordering of constants but not renaming.
        parcel.writeString(videoStatus.name)
        // audio goes through writeParcelable, so it is read back with readParcelable. video below
        // is written directly and is read through ListingVideo.CREATOR.
        if (audio != null) {
            parcel.writeInt(1)
            parcel.writeParcelable(audio, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(videoMaxDuration)
        if (video != null) {
            parcel.writeInt(1)
            video.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(videoClips.size)
        videoClips.forEach { it.writeToParcel(parcel, 0) }
        // This is the last field, so it is the last value createFromParcel reads.
        parcel.writeFloat(uploadProgress)
    }

    // Computed once from the MLS status; not written to the parcel.
    val isIncompleteOrComingSoon: Boolean =
        mlsStatus in listOf("incomplete", "i", "coming soon", "cs")
}
