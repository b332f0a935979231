/*
 * Stores the Message's edited date at construction; null stays null.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import java.util.Date

class LegacyEditableModel(message: Message) : EditableModel, MessageModel by LegacyMessageModel(message) {

    override val editedDate: Date? = message.edited
}
