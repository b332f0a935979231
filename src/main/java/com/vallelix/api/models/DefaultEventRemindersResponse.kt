package com.vallelix.api.models

import com.vallelix.model.EventReminder

/** Every reminder option of the network, the user's defaults marked isDefault. */
data class DefaultEventRemindersResponse(val data: List<EventReminder>)
