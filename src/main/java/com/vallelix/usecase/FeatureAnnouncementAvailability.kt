/*
 * Carries the newest feature announcement, if any, with two availability flags.
 */
package com.vallelix.usecase

import com.vallelix.model.FeatureAnnouncement

data class FeatureAnnouncementAvailability(
    val mostRecentAnnouncement: FeatureAnnouncement?,
    val hasPrevious: Boolean,
    val isAvailable: Boolean,
)
