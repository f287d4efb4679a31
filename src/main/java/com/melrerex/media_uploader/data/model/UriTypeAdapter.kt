/*
 * Gson adapter that turns JSON strings into Uri values through normalizeUri and writes Uri values
 * back as their string form, with null for missing values.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.melrerex.media_uploader.util.normalizeUri
import java.net.URISyntaxException

class UriTypeAdapter : TypeAdapter<Uri?>() {
    override fun read(reader: JsonReader): Uri? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return try {
            val string = reader.nextString()
            // A literal "null" string is treated like a JSON null.
            if (string != "null") string.normalizeUri() else null
        } catch (e: URISyntaxException) {
            // Rewrapped so parse errors surface as Gson exceptions.
            throw JsonIOException(e)
        }
    }

    override fun write(writer: JsonWriter, value: Uri?) {
        writer.value(value?.toString())
    }
}
