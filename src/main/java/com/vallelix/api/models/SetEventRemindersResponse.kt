package com.vallelix.api.models

import com.vallelix.model.domain.ReminderModel

/** The reminders now set. */
data class SetEventRemindersResponse(val reminders: List<ReminderModel>?)
