/*
 * Turns the tracking toggle and the active user's tracking consent into a prompt decision. It
 * emits Disabled while tracking is off. Otherwise it emits Enabled with ASK_CONSENT when consent
 * is UNKNOWN and DONT_ASK_CONSENT for any other value.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.util.FeatureToggle
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class CheckUserConsentForTrackingUseCase @Inject constructor(
    private val userRepository: UserRepository,
    private val featureToggleRepository: FeatureToggleRepository
) {
    fun execute(): Observable<FeatureToggle<ConsentPrompt>> = featureToggleRepository
        .observeCombinedToggles()
        .switchMap {
            // This is built on every emission but subscribed only when tracking is on, and it
            // stays silent while no active user is present.
            val consentObservable = userRepository
                .observeActiveUser()
                .filterSome()
                .map { user ->
                    if (user.trackingConsent == UserModel.TrackingConsent.UNKNOWN) {
                        FeatureToggle.Enabled(ConsentPrompt.ASK_CONSENT)
                    } else {
                        FeatureToggle.Enabled(ConsentPrompt.DONT_ASK_CONSENT)
                    }
                }
            if (it.trackingUsers) {
                consentObservable
            } else {
                Observable.just(FeatureToggle.Disabled)
            }
        }
}
