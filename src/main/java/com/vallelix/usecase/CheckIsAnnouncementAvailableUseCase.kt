package com.vallelix.usecase

import com.vallelix.storage.repository.FeatureAnnouncementRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.util.FeatureToggle
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable

class CheckIsAnnouncementAvailableUseCase(
    private val featureAnnouncementRepository: FeatureAnnouncementRepository,
    private val featureToggleRepository: FeatureToggleRepository
) {
    fun execute(): Observable<FeatureToggle<FeatureAnnouncementAvailability>> {
        val featureAnnouncementObservable = featureAnnouncementRepository
            .observeMostRecentAnnouncement()
            .map { announcements ->
                FeatureAnnouncementAvailability(
                    mostRecentAnnouncement = announcements.mostRecentAnnouncement,
                    hasPrevious = announcements.hasPrevious,
                    isAvailable = announcements.hasAvailable
                )
            }
        // Emits Enabled only while the trackedActivities toggle is on and a most recent
        // announcement exists; every other case emits Disabled. Repeated identical toggle values
        // are dropped before combining.
        return combineLatestWithPair(
            featureToggleRepository
                .observeCombinedToggles()
                .distinctUntilChanged(),
            featureAnnouncementObservable
        ).map { (toggles, featureAnnouncement) ->
            if (toggles.trackedActivities) {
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
