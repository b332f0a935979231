/*
 * Serializes Message.TimeWindow as one JSON string "start/end". Each end is written with
 * ISO_OFFSET_DATE_TIME and read back with ZonedDateTime.parse. Malformed text becomes a
 * JsonParseException, so Gson reports it like other bad JSON, and a JSON null maps to null both
 * ways.
 */
package com.vallelix.api.typeadapter

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.vallelix.model.Message
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import javax.inject.Inject

/** A time window as an ISO-8601 interval "start/end" of two zoned date-times. */
class TimeWindowTypeAdapter @Inject constructor() : TypeAdapter<Message.TimeWindow>() {

    override fun write(writer: JsonWriter, value: Message.TimeWindow?) {
        if (value == null) {
            writer.nullValue()
        } else {
            val format = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            // Writing keeps only the offset, so a zone id is dropped. A value that is read and
            // written again may change its text while keeping the same instant.
            writer.value(format.format(value.start) + "/" + format.format(value.end))
        }
    }

    override fun read(reader: JsonReader): Message.TimeWindow? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val text = reader.nextString()
        // The split is on every slash, so only offset-form times fit. A bracketed zone id such as
        // [Europe/Paris] adds a slash, yields more than two parts and is rejected.
        val parts = text.split("/")
        if (parts.size != 2) throw JsonParseException("Invalid time window: $text")
        return try {
            Message.TimeWindow(ZonedDateTime.parse(parts[0]), ZonedDateTime.parse(parts[1]))
        } catch (e: DateTimeParseException) {
            // The parse error is kept as the cause, next to the full text.
            throw JsonParseException("Invalid time window: $text", e)
        }
    }
}
