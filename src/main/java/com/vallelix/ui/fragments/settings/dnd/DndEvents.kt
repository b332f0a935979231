/*
 * UI events for this settings screen: a start-time or end-time picker request carrying a Dnd, an
 * info text, or a Throwable error.
 */
package com.vallelix.ui.fragments.settings.dnd

import com.vallelix.model.Dnd
import com.vallelix.ui.event.UiEvents

sealed class DndEvents : UiEvents {
    data class TimePickerStartTime(val dnd: Dnd) : DndEvents()
    data class TimePickerEndTime(val dnd: Dnd) : DndEvents()
    data class Info(val text: String) : DndEvents()
    data class Error(val error: Throwable) : DndEvents()
}
