/*
 * Gson target for the virtual tour links response; toVirtualTourLinks flattens its data into
 * VirtualTourLinks.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName

class VirtualTourLinksContainer(
        @SerializedName("status") val status: String?,
        @SerializedName("data") val data: DataContainer?
) {
    class DataContainer(
            @SerializedName("URLVT1") val urlVT1: String?,
            @SerializedName("URLVT2") val urlVT2: String?
    )

    /**
     * A missing data object yields VirtualTourLinks(null, null); status is ignored.
     */
    fun toVirtualTourLinks(): VirtualTourLinks = VirtualTourLinks(data?.urlVT1, data?.urlVT2)
}
