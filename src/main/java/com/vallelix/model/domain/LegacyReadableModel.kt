/*
 * Exposes a Message's read state; a message with no user metadata is treated as unread.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyReadableModel(message: Message) : ReadableModel, MessageModel by LegacyMessageModel(message) {

    override val isRead: Boolean = message.endUserMetadata?.isRead() ?: false
}
