/*
 * Marks a feature announcement as read for the given network by returning the service call
 * unchanged.
 */
package com.vallelix.usecase

import com.vallelix.api.AnnouncementsService
import javax.inject.Inject

class MarkFeatureAnnouncementAsReadUseCase @Inject constructor(
    private val announcementsService: AnnouncementsService,
) {
    fun execute(networkEid: String, featureEid: String) = announcementsService.markAsRead(networkEid, featureEid)
}
