package com.vallelix.model

/** A default event reminder option; isDefault marks the ones the user turned on. */
data class EventReminder(val minutesBefore: Int, val isDefault: Boolean = false) {
    val enabled: Boolean
        get() = isDefault
}
