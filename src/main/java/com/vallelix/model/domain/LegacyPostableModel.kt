/*
 * Wraps a Message to show whether posting it failed, and delegates the base fields.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyPostableModel(message: Message) : PostableModel, MessageModel by LegacyMessageModel(message) {

    override val isPostingFailed: Boolean = message.isMessagePostingFailed
}
