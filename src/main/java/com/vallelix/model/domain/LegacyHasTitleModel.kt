/*
 * Wraps a Message as a titled model; a null title becomes an empty string.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyHasTitleModel(message: Message) : HasTitleModel, MessageModel by LegacyMessageModel(message) {

    override val title: String = message.title ?: ""
}
