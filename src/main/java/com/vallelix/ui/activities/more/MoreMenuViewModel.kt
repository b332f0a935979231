/*
 * Runs the more-menu screen. Public calls only post actions. The base RxViewModel is given the
 * interactor and both schedulers. stateReducer turns each MoreMenuResult into the next
 * MoreMenuState, starting from defaultState.
 */
package com.vallelix.ui.activities.more

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.models.mappers.MoreMenuUiMappers
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class MoreMenuViewModel @Inject constructor(
    interactor: MoreMenuInteractor,
    private val moreMenuUiMappers: MoreMenuUiMappers,
    @UiScheduler override val uiScheduler: Scheduler,
    @ComputationScheduler override val computationScheduler: Scheduler
) : RxViewModel<MoreMenuAction, MoreMenuResult, MoreMenuState>(
    interactor,
    uiScheduler,
    computationScheduler
) {
    /**
     * The state before any result arrives: the profile has blank strings and no default header,
     * every optional item is hidden, and there are no menu items, error or navigation.
     */
    override val defaultState =
        MoreMenuState(
            userProfile = UserProfileUiModel(
                headerBackgroundUrl = "",
                defaultHeaderBackgroundUrl = null,
                avatarUrl = "",
                fullName = "",
                jobTitle = "",
                networkName = ""
            ),
            isOrganizationItemVisible = false,
            isFilesItemVisible = false,
            isEventsItemVisible = false,
            menuItems = mapOf(),
            error = OneShot.empty(),
            navigateTo = OneShot.empty()
        )

    /**
     * Each branch replaces only the fields its result carries and keeps the rest, so a MenuLoaded
     * that comes after UserProfileLoaded keeps the profile and the visibility flags.
     */
    override fun stateReducer(): (MoreMenuState, MoreMenuResult) -> MoreMenuState = { state: MoreMenuState, result: MoreMenuResult ->
        when (result) {
            is MoreMenuResult.UserProfileLoaded -> {
                // The profile model is mapped from the user together with the network, and the
                // three flags are copied as given.
                state.copy(
                    userProfile = result.userModel.toProfileUiModel(result.network),
                    isOrganizationItemVisible = result.canSeeOrganization,
                    isFilesItemVisible = result.canSeeFiles,
                    isEventsItemVisible = result.canSeeEvents
                )
            }
            is MoreMenuResult.MenuLoaded -> state.copy(
                menuItems = moreMenuUiMappers.mapToUiModel(result.menuItems)
            )

            is MoreMenuResult.Navigation -> state.copy(
                navigateTo = OneShot(result.navigateTo)
            )

            is MoreMenuResult.Error -> state.copy(error = OneShot(result.error))
        }
    }

    /**
     * Subscribe and refreshMenu both take the network id, while openProfile takes no argument.
     */
    fun subscribe(networkEid: String) {
        postAction(MoreMenuAction.Subscribe(networkEid))
    }

    fun refreshMenu(networkEid: String) {
        postAction(MoreMenuAction.RefreshMenu(networkEid))
    }

    fun openProfile() {
        postAction(MoreMenuAction.OpenProfileScreen)
    }
}
