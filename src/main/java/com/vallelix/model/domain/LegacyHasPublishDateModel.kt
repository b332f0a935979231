/*
 * Exposes a legacy Message's optional scheduled publish time, delegating shared message members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import org.threeten.bp.ZonedDateTime

internal class LegacyHasPublishDateModel(message: Message) : HasPublishDateModel,
    MessageModel by LegacyMessageModel(message) {
    override val publishAt: ZonedDateTime? = message.publishAt
}
