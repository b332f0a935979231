/*
 * Reduces the results of loading feature announcements into the slides and an error for the
 * screen; subscribe and markAsRead only post actions for the interactor to handle.
 */
package com.vallelix.ui.activities.featureannouncements

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.FeatureAnnouncement
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

sealed class FeatureAnnouncementsResult {
    data class DataLoaded(val slides: List<FeatureAnnouncement.Slide>) : FeatureAnnouncementsResult()
    data class Error(val error: Throwable) : FeatureAnnouncementsResult()
}

data class FeatureAnnouncementsState(
    val slides: List<FeatureAnnouncement.Slide>,
    val error: OneShot<Throwable>,
) : UiStateWithId by UiStateWithIdDelegate()

class FeatureAnnouncementsViewModel @Inject constructor(
    interactor: FeatureAnnouncementsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : RxViewModel<FeatureAnnouncementsAction, FeatureAnnouncementsResult, FeatureAnnouncementsState>(interactor, uiScheduler, computationScheduler) {

    override val defaultState: FeatureAnnouncementsState
        get() = FeatureAnnouncementsState(emptyList(), OneShot.empty())

    override fun stateReducer(): (FeatureAnnouncementsState, FeatureAnnouncementsResult) -> FeatureAnnouncementsState = { state, result ->
        when (result) {
            is FeatureAnnouncementsResult.DataLoaded -> state.copy(slides = result.slides)
            is FeatureAnnouncementsResult.Error -> state.copy(error = OneShot(result.error))
        }
    }

    /**
     * featureEid may be null; the action carries it to the interactor unchanged along with
     * isNewAnnouncement.
     */
    fun subscribe(networkEid: String, featureEid: String?, isNewAnnouncement: Boolean) =
        postAction(FeatureAnnouncementsAction.Subscribe(networkEid, featureEid, isNewAnnouncement))

    fun markAsRead(networkEid: String) = postAction(FeatureAnnouncementsAction.MarkAsRead(networkEid))
}
