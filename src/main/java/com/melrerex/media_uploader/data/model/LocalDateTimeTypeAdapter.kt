/*
 * Lets Gson store LocalDateTime as a JSON number of epoch seconds.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

class LocalDateTimeTypeAdapter : TypeAdapter<LocalDateTime>() {
    override fun read(reader: JsonReader): LocalDateTime {
        val epochSecond = reader.nextLong()
        // Reading and writing both use the current default-zone offset, and nanoseconds are
        // dropped, so a round trip keeps only whole seconds.
        return LocalDateTime.ofEpochSecond(epochSecond, 0, ZonedDateTime.now().offset)
    }

    override fun write(writer: JsonWriter, value: LocalDateTime) {
        val epochSecond = value.toInstant(ZonedDateTime.now().offset).epochSecond
        writer.value(epochSecond)
    }
}
