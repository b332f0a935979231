/*
 * Passes a legacy Message's nullable HTML body through, delegating shared members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasHtmlBodyModel(message: Message) : HasHtmlBodyModel, MessageModel by LegacyMessageModel(message) {
    override val htmlBody: String? = message.htmlBody
}
