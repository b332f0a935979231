/*
 * Maps android.net.Uri to its string form and back for Gson; JSON null is read and written as
 * null.
 */
package com.vallelix.api.typeadapter

import android.net.Uri
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import javax.inject.Inject

/** A Uri as its string form. */
class UriTypeAdapter @Inject constructor() : TypeAdapter<Uri>() {

    override fun write(writer: JsonWriter, value: Uri?) {
        if (value == null) writer.nullValue() else writer.value(value.toString())
    }

    override fun read(reader: JsonReader): Uri? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Uri.parse does not validate its input, so malformed text still yields a Uri and is not
        // reported here.
        return Uri.parse(reader.nextString())
    }
}
