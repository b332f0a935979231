/*
 * Outcomes the interactor emits and the reducer consumes: a loaded model, a failure carrying its
 * cause, or no announcement to show.
 */
package com.vallelix.viewmodel.platformannouncement

import com.vallelix.model.domain.PlatformAnnouncementModel

sealed class PlatformAnnouncementsResult {
    data class DataLoaded(val platformAnnouncementModel: PlatformAnnouncementModel) : PlatformAnnouncementsResult()
    data class Error(val error: Throwable) : PlatformAnnouncementsResult()
    object NoAnnouncement : PlatformAnnouncementsResult()
}
