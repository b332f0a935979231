/*
 * Converts ApiError.Code to and from its lower-case JSON string. Names match without regard to
 * case, so "NOT_FOUND", "not_found" and "Not_Found" all give NOT_FOUND. ResponseInterceptor uses
 * the same parse for error bodies.
 */
package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.vallelix.api.error.ApiError
import java.util.Locale
import javax.inject.Inject

/** Reads "not_found" as NOT_FOUND; an unknown code becomes GENERIC_ERROR, JSON null stays null. */
class ErrorCodeTypeAdapter @Inject constructor() : TypeAdapter<ApiError.Code>() {

    override fun write(writer: JsonWriter, code: ApiError.Code?) {
        // Lower-casing with Locale.US keeps the output the same under locales with special case
        // rules.
        if (code == null) writer.nullValue() else writer.value(code.name.lowercase(Locale.US))
    }

    override fun read(reader: JsonReader): ApiError.Code? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return parse(reader.nextString())
    }

    companion object {
        /**
         * A null or unmatched code, e.g. "rate_limited", falls back to GENERIC_ERROR, so parse
         * never returns null.
         */
        fun parse(code: String?): ApiError.Code =
            ApiError.Code.values().find { it.name.equals(code, ignoreCase = true) } ?: ApiError.Code.GENERIC_ERROR
    }
}
