/*
 * Maps a legacy Message's event, RSVP, audience and responder counts into an event model,
 * delegating shared members to LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import org.threeten.bp.ZonedDateTime

internal class LegacyHasEventModel(message: Message) : HasEventModel, MessageModel by LegacyMessageModel(message) {
    /**
     * Throws on construction when the message has no event, so build this only for event messages.
     */
    private val event = message.event!!

    override val endDate: ZonedDateTime = event.end.dateTime
    override val startDate: ZonedDateTime = event.start.dateTime
    override val isAllDay = event.isAllDay
    override val isCancelled = event.isCanceled
    override val location = LocationModel(event.location?.description)
    override val response = fromLegacy(message.endUserMetadata?.rsvp)
    override val audience = message.embedded?.audience?.map { it.toModel() } ?: emptyList()
    /**
     * Each key goes through fromLegacy; if two keys convert to the same value, toMap keeps the
     * later count.
     */
    override val respondersCount = message.event?.responderCounts?.entries?.map {
        (fromLegacy(it.key) to it.value)
    }?.toMap() ?: emptyMap()
}
