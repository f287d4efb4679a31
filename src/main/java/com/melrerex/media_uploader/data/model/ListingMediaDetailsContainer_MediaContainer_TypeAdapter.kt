package com.melrerex.media_uploader.data.model

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * The server sends an empty array instead of an object when a listing has no media; that reads as
 * null. An object is read by a plain Gson, which does not know this adapter.
 */
class ListingMediaDetailsContainer_MediaContainer_TypeAdapter :
    TypeAdapter<ListingMediaDetailsContainer.MediaContainer?>() {
    private val gson = Gson()

    override fun read(reader: JsonReader): ListingMediaDetailsContainer.MediaContainer? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.skipValue()
                null
            }
            else -> gson.fromJson(reader, ListingMediaDetailsContainer.MediaContainer::class.java)
        }
    }

    override fun write(writer: JsonWriter, value: ListingMediaDetailsContainer.MediaContainer?) {
        gson.toJson(value, ListingMediaDetailsContainer.MediaContainer::class.java, writer)
    }
}
