package com.vallelix.usecase.model

/** One search result; sealed so mappers handle every kind. */
sealed class SearchModelData {
    abstract val eid: String
}
