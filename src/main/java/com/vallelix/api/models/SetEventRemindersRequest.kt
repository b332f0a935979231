/*
 * Request body that serialises a list of reminders for an event.
 */
package com.vallelix.api.models

import com.vallelix.model.domain.ReminderModel

data class SetEventRemindersRequest constructor(
    val reminders: List<ReminderModel>
)
