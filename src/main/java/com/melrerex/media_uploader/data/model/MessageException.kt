/*
 * A plain exception that carries only a message string.
 */
package com.melrerex.media_uploader.data.model

class MessageException(message: String) : Exception(message)
