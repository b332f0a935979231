/*
 * Drives the privacy settings screen. The three public methods post PrivacySettingsAction values,
 * and the reducer folds the resulting PrivacySettingsResult values into PrivacySettingsState. Each
 * switch is kept as a three-way CheckedStatus, so the screen can tell a value that is not loaded
 * yet from an unchecked one. Errors are kept in a OneShot so that each is acted on once.
 */
package com.vallelix.viewmodel.privacy

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.UserModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.privacy.PrivacySettingsState.CheckedStatus
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/**
 * The two usage data fields are set independently. With trackingUsers false and consent ACCEPTED,
 * the switch is hidden yet CHECKED.
 */
data class PrivacySettingsState(
    val isLoading: Boolean,
    val shareEmailStatus: CheckedStatus,
    val showShareUsageData: Boolean,
    val shareUsageDataStatus: CheckedStatus,
    val error: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate() {
    /**
     * UNKNOWN appears only in the default state, because of never returns it, so a loaded or
     * updated setting stays CHECKED or UNCHECKED.
     */
    enum class CheckedStatus {
        UNKNOWN, CHECKED, UNCHECKED;

        companion object {
            fun of(isChecked: Boolean) = if (isChecked) CHECKED else UNCHECKED
        }
    }
}

/**
 * The reducer has a branch for every PrivacySettingsResult subclass and no else, so a new result
 * type breaks the build until it is handled there.
 */
class PrivacySettingsViewModel @Inject constructor(
    interactor: PrivacySettingsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<PrivacySettingsAction, PrivacySettingsResult, PrivacySettingsState>(interactor, uiScheduler, computationScheduler) {

    /**
     * Starts loading with both switches UNKNOWN and the usage data switch hidden.
     */
    override val defaultState: PrivacySettingsState
        get() = PrivacySettingsState(true, CheckedStatus.UNKNOWN, false, CheckedStatus.UNKNOWN, OneShot.empty())

    /** Usage data sharing is offered when tracking is switched on and the user's consent applies. */
    override fun stateReducer(): (PrivacySettingsState, PrivacySettingsResult) -> PrivacySettingsState = { state, result ->
        when (result) {
            is PrivacySettingsResult.UserSettingsLoaded -> state.copy(shareEmailStatus = CheckedStatus.of(result.isShowEmail))
            is PrivacySettingsResult.TrackingConsentLoaded -> state.copy(
                showShareUsageData = result.toggles.trackingUsers && result.user.trackingConsent != UserModel.TrackingConsent.NOT_APPLICABLE,
                // An undecided consent is loaded too: an unchecked switch the user can turn on.
                shareUsageDataStatus = CheckedStatus.of(result.user.trackingConsent == UserModel.TrackingConsent.ACCEPTED)
            )
            is PrivacySettingsResult.IsEmailShowUpdated -> state.copy(shareEmailStatus = CheckedStatus.of(result.isShow))
            is PrivacySettingsResult.IsShareUsageDataUpdated -> state.copy(shareUsageDataStatus = CheckedStatus.of(result.isChecked))
            is PrivacySettingsResult.Error -> state.copy(error = OneShot(result.throwable))
            PrivacySettingsResult.LoadingStarted -> state.copy(isLoading = true)
            // LoadingFailed only ends the spinner, like LoadingFinished; only the Error result
            // sets error.
            PrivacySettingsResult.LoadingFinished, PrivacySettingsResult.LoadingFailed -> state.copy(isLoading = false)
        }
    }

    fun loadSettings(networkEid: String) = postAction(PrivacySettingsAction.LoadData(networkEid))

    /**
     * The switch changes only when IsEmailShowUpdated comes back, not when the action is posted.
     */
    fun updateShareEmail(networkEid: String, isShow: Boolean) = postAction(PrivacySettingsAction.UpdateShowEmail(networkEid, isShow))

    /**
     * isChecked is the wanted value; shareUsageDataStatus changes only on IsShareUsageDataUpdated.
     */
    fun updateShareUsageData(networkEid: String, isChecked: Boolean) =
        postAction(PrivacySettingsAction.UpdateShareUsageData(networkEid, isChecked))
}
