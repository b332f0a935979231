/*
 * Lists the current user's reminders for a legacy Message, or an empty list when the metadata or
 * reminders are absent.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasRemindersModel(message: Message) : HasRemindersModel,
    MessageModel by LegacyMessageModel(message) {

    override val reminders = message.endUserMetadata?.reminders
        ?.map { ReminderModel(it.minutesBefore) } ?: emptyList()
}
