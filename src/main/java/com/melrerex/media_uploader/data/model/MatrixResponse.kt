/*
 * Shape of a JSON reply with status, id and a nested success flag and message; every field is
 * nullable, so absent keys read as null.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

data class MatrixResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("id") val id: Int?,
    @SerializedName("matrix_result") val matrixResult: MatrixResult?
) {
    data class MatrixResult(
        @SerializedName("success") val success: Boolean?,
        @SerializedName("message") val message: String?,
    )
}
