/*
 * Derives pin state from a legacy Message: it is pinned whenever a pinned record exists, with its
 * optional expiry and embedded pinner.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import org.threeten.bp.ZonedDateTime

internal class LegacyHasPinModel(message: Message) : HasPinModel, MessageModel by LegacyMessageModel(message) {
    override val pinnedUntil: ZonedDateTime? = message.pinned?.until
    override val pinned: Boolean = message.pinned != null
    override val pinner = message.embedded?.pinner?.toModel()
}
