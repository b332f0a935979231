/*
 * Exposes openApp to the screen and posts its action through the interactor. Each result is
 * reduced into a new state, with its navigation target or error freshly wrapped in OneShot so the
 * screen reacts to it once.
 */
package com.vallelix.ui.activities.more.navigation.apps

import com.vallelix.api.ApiJsonResponseParsers
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.AppEntry
import com.vallelix.model.domain.ApplicationDomainModel
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class ExternalAppRouterViewModel @Inject constructor(
    interactor: ExternalAppRouterInteractor,
    @UiScheduler override val uiScheduler: Scheduler,
    @ComputationScheduler override val computationScheduler: Scheduler
) : RxViewModel<ExternalAppRouterAction, ExternalAppRouterResult, ExternalAppRouterState>(interactor, uiScheduler, computationScheduler) {
    /**
     * Both events start empty, so nothing fires before the first result arrives.
     */
    override fun getDefaultState() = ExternalAppRouterState(OneShot.empty(), OneShot.empty())

    override fun stateReducer(): (ExternalAppRouterState, ExternalAppRouterResult) -> ExternalAppRouterState {
        return { state, result -> when(result) {
            is ExternalAppRouterResult.AppLoaded -> {
                // The navigation target is built from the loaded app's name, its entry as
                // converted by the parser, and the network id used for the lookup.
                state.copy(navigateTo = OneShot(NavigateToExternalApp(result.app.name, result.app.toNavigationEntryModel(), result.networkEid)))
            }
            is ExternalAppRouterResult.Error -> state.copy(error = OneShot(result.error))
        }}
    }

    /**
     * This only posts the action. The outcome arrives later as a state change through the reducer.
     */
    fun openApp(appEid: String) {
        postAction(ExternalAppRouterAction.NavigateToApp(appEid))
    }

    private fun ApplicationDomainModel.toNavigationEntryModel(): AppEntry {
        return ApiJsonResponseParsers.getAppEntry(entry, eid)
    }
}
