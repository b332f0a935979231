package com.vallelix.usecase

import com.vallelix.storage.repository.FeatureAnnouncementRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.util.FeatureToggle
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class CheckIsAnnouncementAvailableUseCase @Inject constructor(
    private val featureAnnouncementRepository: FeatureAnnouncementRepository,
    private val featureToggleRepository: FeatureToggleRepository
) {
    fun execute(): Observable<FeatureToggle<FeatureAnnouncementAvailability>> {
        val featureAnnouncementObservable = featureAnnouncementRepository
            .observeMostRecentAnnouncement()
            .map { stored ->
                // The repository keeps the most recent announcements as a set; any beyond the
                // first are earlier ones.
                val announcements = stored.toNullable().orEmpty()
                FeatureAnnouncementAvailability(
                    mostRecentAnnouncement = announcements.firstOrNull(),
                    hasPrevious = announcements.size > 1,
                    isAvailable = announcements.isNotEmpty()
                )
            }
        // Emits Enabled only while the feature announcement toggle is on and a most recent
        // announcement exists; every other case emits Disabled. Repeated identical toggle values
        // are dropped before combining.
        return combineLatestWithPair(
            featureToggleRepository
                .observeCombinedToggles()
                .distinctUntilChanged(),
            featureAnnouncementObservable
        ).map { (toggles, featureAnnouncement) ->
            if (toggles.isFeatureAnnouncementEnabled) {
                // hasPrevious and isAvailable travel in the payload but never decide whether the
                // feature is enabled.
                if (featureAnnouncement.mostRecentAnnouncement != null) {
                    FeatureToggle.Enabled(featureAnnouncement)
                } else {
                    FeatureToggle.Disabled
                }
            } else {
                FeatureToggle.Disabled
            }
        }
    }
}
