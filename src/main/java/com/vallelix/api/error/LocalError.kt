package com.vallelix.api.error

/** A failure of local data, e.g. a cache-only read that found nothing. */
class LocalError(val code: Code) : Exception(code.name) {
    enum class Code { NOT_FOUND }
}
