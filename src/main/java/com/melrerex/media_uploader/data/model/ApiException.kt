/*
 * Runtime exception whose message and cause are both optional.
 */
package com.melrerex.media_uploader.data.model

class ApiException(
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
