package com.vallelix.usecase.model

/** What a search result is; UNKNOWN for result types the app doesn't show. */
enum class SearchItemType {
    USER, UPDATE, COMMENT, NEWS, PRIVATE_MESSAGE, DOCUMENT, EVENT, IMAGE, VIDEO, GROUP, POLL, UNKNOWN, BUSINESS_UNIT, DEPARTMENT
}
