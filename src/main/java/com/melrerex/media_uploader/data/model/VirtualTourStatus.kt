/*
 * Virtual tour states; virtualTourStatusFromString maps the raw status string onto these.
 */
package com.melrerex.media_uploader.data.model

enum class VirtualTourStatus {
    EDIT,
    PUBLISHED,
    NOT_CREATED
}
