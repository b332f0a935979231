package com.vallelix.model

import org.threeten.bp.LocalTime

/** Do not disturb; the schedule mutes notifications daily from start to end (local time, "HH:mm"). */
data class Dnd(
    val dndEnabled: Boolean = false,
    val scheduleEnabled: Boolean = false,
    val start: LocalTime = LocalTime.of(22, 0),
    val end: LocalTime = LocalTime.of(7, 0),
)
