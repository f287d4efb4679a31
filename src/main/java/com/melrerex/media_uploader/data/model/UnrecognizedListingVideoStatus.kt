/*
 * Unchecked exception whose message embeds the unmatched video status string, including null.
 */
package com.melrerex.media_uploader.data.model

class UnrecognizedListingVideoStatus(status: String?) :
    RuntimeException(String.format("Video status (%s) is not recognized", status))
