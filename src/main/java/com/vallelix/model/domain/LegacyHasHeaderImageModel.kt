/*
 * Exposes a legacy Message's nullable header background URL as the header image, delegating shared
 * members.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasHeaderImageModel(
    message: Message
) : HasHeaderImageModel, MessageModel by LegacyMessageModel(message) {
    override val headerImage: String? = message.headerBackgroundUrl
}
