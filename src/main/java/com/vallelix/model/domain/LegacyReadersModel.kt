/*
 * Exposes a Message's reader count and delegates the base fields to LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyReadersModel(message: Message) : ReadersModel, MessageModel by LegacyMessageModel(message) {

    override val numReaders: Int = message.numReaders
}
