/*
 * Reads and writes ZonedDateTime as an ISO string for Gson. Writing always uses an offset, reading
 * goes through ZonedDateTime.parse, and a JSON null maps to null both ways.
 */
package com.vallelix.api.typeadapter

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import javax.inject.Inject

/** ISO-8601 with offset or zone, e.g. "2021-03-04T10:15:30+01:00"; a malformed date is a JsonParseException. */
class ZonedDateTimeTypeAdapter @Inject constructor() : TypeAdapter<ZonedDateTime>() {

    override fun write(writer: JsonWriter, value: ZonedDateTime?) {
        // A zone id is dropped on write: 2021-03-04T10:15:30+01:00[Europe/Paris] is written as
        // 2021-03-04T10:15:30+01:00.
        if (value == null) writer.nullValue() else writer.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value))
    }

    override fun read(reader: JsonReader): ZonedDateTime? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            // The null token must be consumed, or the reader would stay on it and fail at the next
            // value.
            return null
        }
        val text = reader.nextString()
        return try {
            ZonedDateTime.parse(text)
        } catch (e: DateTimeParseException) {
            // Wrapping turns a parse failure into Gson's exception type while keeping the bad text
            // and the cause.
            throw JsonParseException("Invalid date: $text", e)
        }
    }
}
