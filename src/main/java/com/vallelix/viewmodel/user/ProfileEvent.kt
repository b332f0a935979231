/*
 * Carries the profile screen's one-time events as a sealed hierarchy, so a when over them can be
 * exhaustive. Each event holds what the screen needs to show it, such as a count of invalid fields
 * or a picker's preselected value.
 */
package com.vallelix.viewmodel.user

import com.vallelix.ui.event.UiEvents
import org.threeten.bp.LocalDate

sealed class ProfileEvent : UiEvents {
    /** isFatal: the screen cannot work (e.g. no active user) and should close. */
    data class Error(val throwable: Throwable, val isFatal: Boolean = false) : ProfileEvent()
    data class InvalidFieldsMessage(val count: Int) : ProfileEvent()
    data class InvalidEmailMessage(val email: String) : ProfileEvent()
    data class NoConnectionMessage(val isVisible: Boolean) : ProfileEvent()
    data class BirthdayPicker(val date: LocalDate? = null) : ProfileEvent()
    data class LanguagePicker(val languages: List<String>?) : ProfileEvent()
    data class CountryPicker(val country: String?) : ProfileEvent()
}
