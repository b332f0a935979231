/*
 * Converts Instant values to and from JSON as whole epoch seconds, writing a JSON null for a null
 * instant and reading numeric tokens back through Instant.ofEpochSecond.
 */
package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.Instant
import javax.inject.Inject

class InstantTypeAdapter @Inject constructor() : TypeAdapter<Instant>() {
    override fun write(jsonWriter: JsonWriter, instant: Instant?) {
        // Only whole seconds are written, so an instant 1.5 seconds after the epoch is written as
        // 1.
        instant?.epochSecond?.let {
            jsonWriter.value(it)
        } ?: jsonWriter.nullValue()
    }

    override fun read(jsonReader: JsonReader): Instant? {
        if (jsonReader.hasNext()) {
            when (jsonReader.peek()) {
                JsonToken.NUMBER -> return Instant.ofEpochSecond(jsonReader.nextLong())
                else -> {
                    //nop
                }
            }
            // Any token other than a number reaches nextNull, which expects a JSON null there.
            jsonReader.nextNull()
            return null
        }
        return null
    }
}
