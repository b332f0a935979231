/*
 * Exposes a legacy Message's creation date, or the construction time when none is set.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import java.util.Date

internal class LegacyHasDateModel(message: Message) : HasDateModel, MessageModel by LegacyMessageModel(message) {
    override val createdDate = message.created ?: Date()
}
