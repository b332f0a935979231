/*
 * Reads acknowledgement data from a Message once at construction; a missing endUserMetadata or
 * acknowledgement flag counts as not acknowledged.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyAcknowledgeableModel(message: Message) : AcknowledgeableModel, MessageModel by LegacyMessageModel(message) {

    override val isAcknowledgeable: Boolean = message.isAcknowledgeable

    override val isAcknowledgedByUser: Boolean = message.endUserMetadata?.isAcknowledged ?: false

    override val numAcknowledged: Int = message.numAcknowledged
}
