/*
 * Holds the paged list of a network's feature announcements. load asks for the first page at
 * offset 0, loadMore for a later one, and subscribe posts a Subscribe action; the interactor's
 * results are reduced into the list, the last-page flag, the loading flag and an error.
 */
package com.vallelix.ui.activities.featureannouncements.newfeatures

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.FeatureAnnouncement
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

sealed class NewFeaturesAction {
    data class Subscribe(val networkEid: String) : NewFeaturesAction()
    data class LoadData(val networkEid: String, val offset: Int) : NewFeaturesAction()
}

sealed class NewFeaturesResult {
    data class DataLoaded(val newFeatures: List<FeatureAnnouncement>) : NewFeaturesResult()
    data class HasMoreChanged(val hasMore: Boolean) : NewFeaturesResult()
    object LoadingStarted : NewFeaturesResult()
    object LoadingFinished : NewFeaturesResult()
    data class Error(val throwable: Throwable) : NewFeaturesResult()
}

data class NewFeaturesState(
    val newFeatures: List<FeatureAnnouncement>,
    val isLastPage: Boolean,
    val isLoading: Boolean,
    val error: OneShot<Throwable>,
) : UiStateWithId by UiStateWithIdDelegate()

class NewFeaturesViewModel @Inject constructor(
    interactor: NewFeaturesInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : RxViewModel<NewFeaturesAction, NewFeaturesResult, NewFeaturesState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Starts empty, not loading and not on the last page, so the screen may still ask for more.
     */
    override val defaultState: NewFeaturesState
        get() = NewFeaturesState(emptyList(), isLastPage = false, isLoading = false, error = OneShot.empty())

    override fun stateReducer(): (NewFeaturesState, NewFeaturesResult) -> NewFeaturesState = { state, result ->
        when (result) {
            is NewFeaturesResult.DataLoaded -> state.copy(newFeatures = result.newFeatures)
            is NewFeaturesResult.HasMoreChanged -> state.copy(isLastPage = !result.hasMore)
            NewFeaturesResult.LoadingStarted -> state.copy(isLoading = true)
            NewFeaturesResult.LoadingFinished -> state.copy(isLoading = false)
            is NewFeaturesResult.Error -> state.copy(isLoading = false, error = OneShot(result.throwable))
        }
    }

    fun load(networkEid: String) = postAction(NewFeaturesAction.LoadData(networkEid, 0))

    fun subscribe(networkEid: String) = postAction(NewFeaturesAction.Subscribe(networkEid))

    /**
     * offset is passed to the interactor as given.
     */
    fun loadMore(networkEid: String, offset: Int) = postAction(NewFeaturesAction.LoadData(networkEid, offset))
}
