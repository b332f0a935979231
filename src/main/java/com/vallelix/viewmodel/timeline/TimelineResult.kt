/*
 * Lists the results the timeline interactor reports to TimelineViewModel: loading progress and
 * failure, compose options for the floating button, and whether search is on. It also covers a
 * restriction that hides the timeline, and a loaded page of messages with the current user, the
 * group if any, and the feature toggles. Implementing Result lets these flow through
 * RxViewModel<Action, Result, …>.
 */
package com.vallelix.viewmodel.timeline

import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.usecase.ComposeOption
import com.vallelix.viewmodel.rx.Result

sealed class TimelineResult : Result {
    object LoadingStarted : TimelineResult()
    object LoadingFinished : TimelineResult()
    data class LoadingFailed(val throwable: Throwable) : TimelineResult()
    data class ComposeOptions(val options: List<ComposeOption>) : TimelineResult()
    data class SearchEnabledResult(val isSearchEnabled: Boolean) : TimelineResult()
    /**
     * The reducer clears the items and stops loading when this result arrives.
     */
    data class TimelineRestricted(val restriction: TimelineRestriction) : TimelineResult()
    data class LoadingSucceed(
        val items: List<MessageModel>,
        val currentUserEid: String?,
        val group: GroupModel?,
        val featureToggle: FeatureToggleModel
    ) : TimelineResult()
}
