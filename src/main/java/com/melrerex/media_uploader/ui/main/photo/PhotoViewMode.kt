/*
 * LIST shows rows; SELECTION and ORDERING both show grid cells.
 */
package com.melrerex.media_uploader.ui.main.photo

enum class PhotoViewMode {
    LIST,
    SELECTION,
    ORDERING
}
