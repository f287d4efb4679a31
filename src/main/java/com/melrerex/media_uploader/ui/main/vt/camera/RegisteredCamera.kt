/*
 * A camera record with its serial and save time, stored under Gson keys serial_number and date.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDateTime

data class RegisteredCamera(
    @SerializedName("serial_number") val serialNumber: String,
    @SerializedName("date") val date: LocalDateTime
)
