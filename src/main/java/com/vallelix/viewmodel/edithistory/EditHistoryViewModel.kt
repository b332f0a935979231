/*
 * Loads and shows the edit history of one message. EditHistoryViewModel posts a LoadEditHistory,
 * EditHistoryInteractor runs GetEditHistoryUseCase on the IO scheduler, and the reducer maps each
 * returned version to an EditHistoryUiModel. Each load yields LoadingStarted, then either Loaded
 * or LoadingFailed, and these set the loading and error flags of EditHistoryState.
 */
package com.vallelix.viewmodel.edithistory

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.EditHistoryUiModel
import com.vallelix.ui.models.mappers.EditHistoryUiMappers
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.usecase.GetEditHistoryUseCase
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

data class LoadEditHistory(val networkEid: String, val messageEid: String)

sealed class EditHistoryResult {
    object LoadingStarted : EditHistoryResult()
    data class Loaded(val versions: List<MessageModel>) : EditHistoryResult()
    data class LoadingFailed(val throwable: Throwable) : EditHistoryResult()
}

data class EditHistoryState(
    val isLoading: Boolean,
    val isError: Boolean,
    val items: List<EditHistoryUiModel>,
    val error: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate()

/** A newer load replaces one still running. */
class EditHistoryInteractor @Inject constructor(
    private val getEditHistoryUseCase: GetEditHistoryUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<LoadEditHistory, EditHistoryResult> {
    /**
     * LoadingStarted comes before the result of each load; onErrorReturn sits outside
     * startWithItem, so a failure becomes LoadingFailed inside switchMap and later loads still
     * run.
     */
    override fun actionProcessor() = ObservableTransformer<LoadEditHistory, EditHistoryResult> { actions ->
        actions.observeOn(ioScheduler).switchMap { action ->
            getEditHistoryUseCase.execute(action.networkEid, action.messageEid)
                .map<EditHistoryResult> { EditHistoryResult.Loaded(it) }
                .toObservable()
                .startWithItem(EditHistoryResult.LoadingStarted)
                .onErrorReturn { EditHistoryResult.LoadingFailed(it) }
        }
    }
}

class EditHistoryViewModel @Inject constructor(
    interactor: EditHistoryInteractor,
    private val mappers: EditHistoryUiMappers,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<LoadEditHistory, EditHistoryResult, EditHistoryState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Loading until the first result arrives.
     */
    override val defaultState: EditHistoryState
        get() = EditHistoryState(isLoading = true, isError = false, items = emptyList(), error = OneShot.empty())

    override fun stateReducer(): (EditHistoryState, EditHistoryResult) -> EditHistoryState = { state, result ->
        when (result) {
            // A retry clears isError but keeps the items of the previous load.
            EditHistoryResult.LoadingStarted -> state.copy(isLoading = true, isError = false)
            is EditHistoryResult.Loaded -> state.copy(
                isLoading = false,
                items = result.versions.mapIndexedNotNull { index, message -> mappers.mapToUiModel(message, index, result.versions.size) }
            )
            is EditHistoryResult.LoadingFailed -> state.copy(isLoading = false, isError = true, error = OneShot(result.throwable))
        }
    }

    fun loadData(networkEid: String, messageEid: String) = postAction(LoadEditHistory(networkEid, messageEid))
}
