package com.vallelix.storage.repository

/** Where a load takes its result from: the local store, the server, or first one then the other. */
enum class CacheOptions {
    CACHE_ONLY,
    CACHE_AND_UPDATE,
    UPDATE_ONLY
}
