/*
 * Keeps the state of the group options screen. loadData posts a LoadData action to the RxViewModel
 * base, which is built with the interactor and the two schedulers. Each LoadSucceed result that
 * reaches stateReducer replaces the option list with items mapped through GroupOptionsMapper.
 */
package com.vallelix.ui.fragments.options.group

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class GroupOptionsViewModel @Inject constructor(
    interactor: GroupOptionsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
    private val groupOptionsMapper: GroupOptionsMapper
) : RxViewModel<GroupOptionsAction, GroupOptionsResult, GroupOptionsState>(
    interactor,
    uiScheduler,
    computationScheduler
) {
    /**
     * The screen starts with no options until the first LoadSucceed arrives.
     */
    override fun getDefaultState(): GroupOptionsState {
        return GroupOptionsState(groupOptions = emptyList())
    }

    override fun stateReducer(): (GroupOptionsState, GroupOptionsResult) -> GroupOptionsState {
        return { prevState, result ->
            when (result) {
                is GroupOptionsResult.LoadSucceed -> {
                    // Each successful load replaces the whole list instead of appending to it, and
                    // copy carries any other state fields over unchanged.
                    prevState.copy(groupOptions = result.groupOptions.map { groupOptionsMapper.mapGroupOption(it) })
                }
            }
        }
    }

    /**
     * Each call posts a new action, even when the same ids were just loaded.
     */
    fun loadData(groupEid: String, networkEid: String) {
        postAction(GroupOptionsAction.LoadData(groupEid, networkEid))
    }
}
