/*
 * Drives a user-selection screen: its public methods post SelectUsersAction values, and
 * stateReducer folds each SelectUsersResult into a new SelectUsersState, starting from
 * getDefaultState. Both user lists are rebuilt together from each UsersUpdated result. One-time
 * OneShot fields carry errors, added selections and load-more checks to the screen.
 */
package com.vallelix.viewmodel.selectusers

import javax.inject.Inject
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.models.UserUiModel
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler

class SelectUsersViewModel @Inject constructor(
    interactor: SelectUsersInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<SelectUsersAction, SelectUsersResult, SelectUsersState>(
    interactor, uiScheduler, computationScheduler
) {

    /**
     * Set by init only after its three actions are posted, so later init calls post nothing.
     */
    private var isInited = false

    override fun getDefaultState(): SelectUsersState {
        // Starts with isLoading true and both lists empty, so progress shows before the first
        // UsersUpdated arrives.
        return SelectUsersState(
            selectedUsers = emptyList(),
            allUsers = emptyList(),
            isLoading = true,
            hasMore = false,
            error = OneShot.empty(),
            selectionAdded = OneShot.empty(),
            checkLoadMore = OneShot.empty()
        )
    }

    override fun stateReducer() = { prevState: SelectUsersState, result: SelectUsersResult ->
        when (result) {
            is SelectUsersResult.UsersUpdated -> {
                // A set of eids makes each membership check a lookup; e.g. selected eids {a, b}
                // mark a user with eid b as selected and one with eid c as not.
                val selectedUsersEid = result.selectedUsers.map { it.eid }.toSet()

                val users = result.users.map {
                    it.toModel(hasName = true, isSelected = it.eid in selectedUsersEid, isHighlighted = false)
                }

                // Selected users also form their own list, built without names and always marked
                // selected; neither list is highlighted.
                val preselectedItems = result.selectedUsers.map {
                    it.toModel(hasName = false, isSelected = true, isHighlighted = false)
                }

                prevState.copy(selectedUsers = preselectedItems, allUsers = users)
            }

            SelectUsersResult.LoadingStarted -> prevState.copy(isLoading = true)

            SelectUsersResult.LoadingFailed -> prevState.copy(isLoading = false)

            is SelectUsersResult.HasMoreChanged -> prevState.copy(hasMore = result.hasMore)

            // Finishing a load asks the screen to check whether the next page is needed;
            // LoadingFailed only clears isLoading.
            SelectUsersResult.LoadingFinished -> prevState.copy(isLoading = false, checkLoadMore = OneShot(Unit))

            is SelectUsersResult.Error -> prevState.copy(error = OneShot(result.error))

            is SelectUsersResult.SelectionAdded -> prevState.copy(selectionAdded = OneShot(Unit))
        }
    }

    /**
     * Runs only on the first call; later calls with different arguments are ignored.
     */
    fun init(networkEid: String, filteredEids: Collection<String>, preSelectedEids: Collection<String>){
        if (!isInited) {
            // Posted in this order: preselection, then subscription, then the first page load, all
            // with no search.
            postAction(SelectUsersAction.PreselectUsers(networkEid, preSelectedEids))
            postAction(SelectUsersAction.SubscribeToData(networkEid, search = null, filteredEids.toSet()))
            postAction(SelectUsersAction.LoadNextPage(networkEid, search = null))

            isInited = true
        }
    }

    /**
     * Resubscribes with the given search and filter, then requests a page; toSet collapses
     * duplicate filtered eids.
     */
    fun loadData(networkEid: String, search: String?, filteredEids: Collection<String>) {
        postAction(SelectUsersAction.SubscribeToData(networkEid, search, filteredEids.toSet()))
        postAction(SelectUsersAction.LoadNextPage(networkEid, search))
    }

    fun toggleSelection(model: UserUiModel) {
        // Requests the opposite of the model's current flag, so a selected model is asked to
        // become unselected.
        postAction(SelectUsersAction.ToggleSelection(model.eid, !model.isSelected))
    }

    /**
     * Reuses the caller's search so the next page matches the current subscription.
     */
    fun loadMore(networkEid: String, search: String?) {
        postAction(SelectUsersAction.LoadNextPage(networkEid, search))
    }
}
