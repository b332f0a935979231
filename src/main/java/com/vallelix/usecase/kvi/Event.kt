package com.vallelix.usecase.kvi

/** A user action worth counting. */
sealed class Event {
    data class SimpleEvent(val name: String, val properties: Map<String, String?>) : Event()
}
