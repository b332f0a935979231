/*
 * Initializes analytics from the feature toggles and the tracking entry, calling
 * analyticsWrapper.init again for each combined pair the two streams produce. The Completable only
 * reports the end or failure of those streams.
 */
package com.vallelix.usecase

import com.vallelix.storage.repository.TrackingRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.TrackingModel
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class CheckAnalyticsToInitilizeUseCase @Inject constructor(
    private val trackingRepository: TrackingRepository,
    private val analyticsWrapper: AnalyticsWrapper,
    private val featureToggleRepository: FeatureToggleRepository,
) {

    fun execute(): Completable {
        // Tracking is enabled only when the toggle's trackingUsers and the entry's shouldTrack are
        // both true, while the id and properties come from the entry.
        return featureToggleRepository.observeCombinedToggles()
            .combineLatestWithPair(
                trackingRepository.observeTrackingEntry()
            ).map { (toggle, entry) ->
                analyticsWrapper.init(
                    TrackingModel.MixPanel(
                        shouldTrack = toggle.trackingUsers && entry.shouldTrack,
                        distinctId = entry.id,
                        properties = entry.properties,
                    )
                )
            }
            //we don't want to do any action on the data ( ignore it )
            .ignoreElements()
    }
}
