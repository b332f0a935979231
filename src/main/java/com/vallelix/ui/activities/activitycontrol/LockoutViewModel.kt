/*
 * Defines the actions, results and screen state for the lockout statement screen. The public
 * methods only post actions; the interactor turns them into results, and stateReducer folds each
 * result into a copy of the current state.
 */
package com.vallelix.ui.activities.activitycontrol

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.ActivityControlStatementModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

sealed class LockoutAction {
    data class LoadStatement(val networkEid: String) : LockoutAction()
    data class AcceptStatement(val networkEid: String, val userEid: String) : LockoutAction()
    data class ReadStatement(val isRead: Boolean) : LockoutAction()
}

sealed class LockoutResult {
    object ContentLoadingStarted : LockoutResult()
    object ContentLoadingFinished : LockoutResult()
    data class ContentLoaded(val content: ActivityControlStatementModel) : LockoutResult()
    data class ContentError(val error: Throwable) : LockoutResult()
    object StatementAccepted : LockoutResult()
    object StatementAcceptanceLoadingStarted : LockoutResult()
    object StatementAcceptanceLoadingFinished : LockoutResult()
    data class StatementRead(val isRead: Boolean) : LockoutResult()
    data class Error(val error: Throwable) : LockoutResult()
}

data class LockoutStatementState(
    val isContentLoading: Boolean,
    val showErrorLayout: Boolean,
    val error: OneShot<Throwable>,
    val content: ActivityControlStatementModel?,
    val isAcceptStatementLoading: Boolean,
    val isAcceptStatementButtonEnabled: Boolean,
    val closeActivity: OneShot<Unit>,
) : UiStateWithId by UiStateWithIdDelegate()

class LockoutViewModel @Inject constructor(
    interactor: LockoutInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : RxViewModel<LockoutAction, LockoutResult, LockoutStatementState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Starts with nothing loaded and the accept button disabled until a StatementRead result
     * enables it.
     */
    override val defaultState: LockoutStatementState
        get() = LockoutStatementState(false, false, OneShot.empty(), null, false, false, OneShot.empty())

    override fun stateReducer(): (LockoutStatementState, LockoutResult) -> LockoutStatementState = { state, result ->
        when (result) {
            // Starting a load clears an earlier error layout, so a retry shows only the progress.
            LockoutResult.ContentLoadingStarted -> state.copy(isContentLoading = true, showErrorLayout = false)
            LockoutResult.ContentLoadingFinished -> state.copy(isContentLoading = false)
            is LockoutResult.ContentLoaded -> state.copy(content = result.content, showErrorLayout = false)
            is LockoutResult.ContentError -> state.copy(showErrorLayout = true, error = OneShot(result.error))
            // Acceptance leaves the loading flags alone; the screen is asked to close through
            // closeActivity.
            LockoutResult.StatementAccepted -> state.copy(closeActivity = OneShot(Unit))
            LockoutResult.StatementAcceptanceLoadingStarted -> state.copy(isAcceptStatementLoading = true)
            LockoutResult.StatementAcceptanceLoadingFinished -> state.copy(isAcceptStatementLoading = false)
            is LockoutResult.StatementRead -> state.copy(isAcceptStatementButtonEnabled = result.isRead)
            is LockoutResult.Error -> state.copy(error = OneShot(result.error))
        }
    }

    fun loadStatement(networkEid: String) = postAction(LockoutAction.LoadStatement(networkEid))

    fun acceptStatement(networkEid: String, userEid: String) = postAction(LockoutAction.AcceptStatement(networkEid, userEid))

    fun readStatement(isChecked: Boolean) = postAction(LockoutAction.ReadStatement(isChecked))
}
