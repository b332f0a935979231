/*
 * Lists the outcomes of privacy settings work: loaded settings and consent, confirmed updates,
 * errors and loading progress.
 */
package com.vallelix.viewmodel.privacy

import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel

sealed class PrivacySettingsResult {
    data class UserSettingsLoaded(val isShowEmail: Boolean) : PrivacySettingsResult()
    data class TrackingConsentLoaded(val toggles: FeatureToggleModel, val user: UserModel) : PrivacySettingsResult()
    data class IsEmailShowUpdated(val isShow: Boolean) : PrivacySettingsResult()
    data class IsShareUsageDataUpdated(val isChecked: Boolean) : PrivacySettingsResult()
    /**
     * Carries the throwable that the reducer wraps in a OneShot. LoadingFailed carries nothing and
     * only ends the spinner.
     */
    data class Error(val throwable: Throwable) : PrivacySettingsResult()
    object LoadingStarted : PrivacySettingsResult()
    object LoadingFinished : PrivacySettingsResult()
    object LoadingFailed : PrivacySettingsResult()
}
