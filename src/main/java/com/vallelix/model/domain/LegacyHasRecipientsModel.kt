/*
 * Builds a legacy Message's recipient list from its embedded data and reads its count, delegating
 * shared members.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasRecipientsModel(message: Message) : HasRecipientsModel, MessageModel by LegacyMessageModel(message) {

    override val numRecipients = message.numRecipients
    override val recipients: List<RecipientModel>
    init {
        // A single embedded recipient takes precedence over the recipients list
        recipients = if (message.embedded?.recipient != null) {
            listOf(message.embedded.recipient.toModel())
        } else if (message.embedded?.recipients != null) {
            message.embedded.recipients.map { it.toModel() }
        } else {
            // numRecipients comes straight from the message, not from the size of this list.
            emptyList()
        }
    }
}
