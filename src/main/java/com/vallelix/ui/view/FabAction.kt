package com.vallelix.ui.view

/** What the main screen's compose button creates. */
enum class FabAction {
    UPDATE,
    POLL,
    NEWS,
    PRIVATE,
}
