package com.vallelix.model

import org.threeten.bp.Instant

/** Emitter payload of "platform_announcement"; type: "maintenance", "maintenance_in_progress", "outage". */
data class PlatformAnnouncementResponse(
    val id: String?,
    val type: String?,
    val messageParameters: MessageParameters?,
    val linkUrl: String?,
) {
    data class MessageParameters(val date: Instant?)
}
