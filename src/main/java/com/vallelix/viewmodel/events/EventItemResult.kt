/*
 * Results of loading an event: start and finish markers, a failure carrying its error, and a
 * success pairing the event with its feature toggles.
 */
package com.vallelix.viewmodel.events

import com.vallelix.model.domain.EventModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.viewmodel.rx.Result

sealed class EventItemResult : Result {
    object LoadingStarted : EventItemResult()

    object LoadingFinished : EventItemResult()

    data class LoadingFailed(val throwable: Throwable) : EventItemResult()

    data class LoadingSucceed(val event: EventModel, val featureToggle: FeatureToggleModel) : EventItemResult()
}
