/*
 * The base adapter that copies a Message's id, mapped type and permissions; the other Legacy
 * models delegate MessageModel to it.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyMessageModel(message: Message) : MessageModel {

    override val eid = message.eid
    override val type = MessageModel.Type.fromLegacy(message.messageType)
    override val permissions = message.endUserMetadata?.permissions ?: ""
}
