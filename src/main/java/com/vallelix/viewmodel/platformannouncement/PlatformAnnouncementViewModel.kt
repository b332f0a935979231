/*
 * Holds the platform announcement banner state. subscribe and dismissAnnouncement post actions,
 * and PlatformAnnouncementViewModelStateReducer folds each result into a BannerUiState.
 */
package com.vallelix.viewmodel.platformannouncement

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class PlatformAnnouncementViewModel @Inject constructor(
    interactor: PlatformAnnouncementInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<PlatformAnnouncementsAction, PlatformAnnouncementsResult, BannerUiState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Starts as an announcement state holding null and an empty OneShot.
     */
    override val defaultState: BannerUiState
        get() = BannerUiState.PlatformAnnouncementUiState(null, OneShot.empty())

    override fun stateReducer(): (BannerUiState, PlatformAnnouncementsResult) -> BannerUiState = PlatformAnnouncementViewModelStateReducer

    fun subscribe() = postAction(PlatformAnnouncementsAction.Subscribe)

    fun dismissAnnouncement() = postAction(PlatformAnnouncementsAction.DismissAnnouncement)
}
