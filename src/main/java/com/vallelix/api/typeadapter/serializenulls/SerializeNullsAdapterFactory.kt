package com.vallelix.api.typeadapter.serializenulls

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

/** For @JsonAdapter on a field: that field is written even when null, whatever the Gson setting. */
class SerializeNullsAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> =
        SerializeNullAdapter(gson.getAdapter(type))
}
