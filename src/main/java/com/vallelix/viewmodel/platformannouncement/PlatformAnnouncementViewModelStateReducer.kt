/*
 * Folds each announcement result into the previous banner state, which must already be a
 * PlatformAnnouncementUiState, and returns an updated copy. Loaded models become a UI model chosen
 * by announcement type, errors are stored as a one-shot, and an empty result clears the banner.
 */
package com.vallelix.viewmodel.platformannouncement

import com.vallelix.model.domain.PlatformAnnouncementType
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.viewmodel.rx.OneShot
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

internal object PlatformAnnouncementViewModelStateReducer :
    (BannerUiState, PlatformAnnouncementsResult) -> BannerUiState.PlatformAnnouncementUiState {

    override fun invoke(
        prevState: BannerUiState,
        result: PlatformAnnouncementsResult
    ): BannerUiState.PlatformAnnouncementUiState {
        // Any other BannerUiState subtype makes this cast throw ClassCastException.
        val state = prevState as BannerUiState.PlatformAnnouncementUiState
        return when (result) {
            is PlatformAnnouncementsResult.DataLoaded -> {
                // Only the UI model changes here; an earlier error stays in the state.
                state.copy(
                    platformAnnouncementUiModel = when (result.platformAnnouncementModel.type) {
                        PlatformAnnouncementType.MAINTENANCE -> {
                            val scheduledOn = result.platformAnnouncementModel.maintenanceScheduledOn
                            // A maintenance announcement without a scheduled time shows no banner,
                            // as does UNKNOWN below.
                            if (scheduledOn != null) {
                                PlatformAnnouncementUiModel.Maintenance(
                                    faqSectionUrl = result.platformAnnouncementModel.linkUrl,
                                    maintenanceScheduledOn = ZonedDateTime.ofInstant(scheduledOn, ZoneId.systemDefault())
                                )
                            } else {
                                null
                            }
                        }
                        PlatformAnnouncementType.MAINTENANCE_IN_PROGRESS -> {
                            PlatformAnnouncementUiModel.OngoingMaintenance(
                                faqSectionUrl = result.platformAnnouncementModel.linkUrl
                            )
                        }
                        PlatformAnnouncementType.OUTAGE -> PlatformAnnouncementUiModel.Outage(
                            faqSectionUrl = result.platformAnnouncementModel.linkUrl
                        )

                        PlatformAnnouncementType.UNKNOWN -> null
                    }
                )
            }
            is PlatformAnnouncementsResult.Error -> {
                // The current UI model is kept, so a banner already shown stays visible alongside
                // the error.
                state.copy(
                    error = OneShot(result.error)
                )
            }
            PlatformAnnouncementsResult.NoAnnouncement -> {
                // Clearing the model leaves any pending error untouched.
                state.copy(
                    platformAnnouncementUiModel = null
                )
            }
        }
    }
}
