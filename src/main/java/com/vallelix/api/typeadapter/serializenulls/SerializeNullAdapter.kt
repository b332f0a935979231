/*
 * Wraps another Gson adapter so that writes through it emit nulls even when the writer is set to
 * drop them, while reads pass straight to the delegate.
 */
package com.vallelix.api.typeadapter.serializenulls

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class SerializeNullAdapter<T>(private val delegate: TypeAdapter<T>) : TypeAdapter<T>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, value: T?) {
        val serializeNulls = jsonWriter.serializeNulls
        jsonWriter.serializeNulls = true
        try {
            delegate.write(jsonWriter, value)
        } finally {
            // Restoring in finally keeps the caller's setting even when the delegate throws.
            jsonWriter.serializeNulls = serializeNulls
        }
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): T? = delegate.read(reader)
}
