/*
 * Gson adapter that writes a LocalTime as its toString text and reads it back from a JSON string,
 * so times round-trip in ISO form; a null time is written as JSON null.
 */
package com.vallelix.api.interceptor

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.LocalTime
import java.io.IOException
import javax.inject.Inject

class LocalTimeTypeAdapter @Inject constructor() : TypeAdapter<LocalTime>() {

    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, time: LocalTime?) {
        if (time == null || jsonWriter.value(time.toString()) == null) {
            jsonWriter.nullValue()
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): LocalTime? {
        // At the end of an object or array this returns null without consuming anything.
        if (!jsonReader.hasNext()) return null
        when (jsonReader.peek()) {
            // LocalTime.parse throws on text that is not in ISO time form, so a malformed value
            // fails the whole parse.
            JsonToken.STRING -> return LocalTime.parse(jsonReader.nextString())
            else -> Unit
        }
        // Any other token must be JSON null. nextNull throws on numbers, objects and other tokens.
        jsonReader.nextNull()
        return null
    }
}
