/*
 * Turns privacy screen actions into a merged stream of results: loading the email visibility
 * setting and the tracking consent data, and saving changes to either. Each action type goes to
 * its own transformer, and those transformers use the injected use cases and repositories. Updates
 * are optimistic: the new value is emitted at once and reverted if the save fails.
 */
package com.vallelix.viewmodel.privacy

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.UserSettings
import com.vallelix.model.UserSettings.PrivacyOption.NETWORK
import com.vallelix.model.UserSettings.PrivacyOption.ONLY_ME
import com.vallelix.model.UserSettings.PrivacyType
import com.vallelix.model.UserSettings.PrivacyType.PRIMARY_EMAIL
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.usecase.AcceptConsentForTrackingUseCase
import com.vallelix.usecase.LoadUserSettingsUseCase
import com.vallelix.usecase.UpdateUserSettingsUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.Error
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.IsEmailShowUpdated
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.IsShareUsageDataUpdated
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.LoadingFailed
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.LoadingFinished
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.LoadingStarted
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.TrackingConsentLoaded
import com.vallelix.viewmodel.privacy.PrivacySettingsResult.UserSettingsLoaded
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class PrivacySettingsInteractor @Inject constructor(
    private val loadUserSettingsUseCase: LoadUserSettingsUseCase,
    private val updateUserSettingsUseCase: UpdateUserSettingsUseCase,
    private val userRepository: UserRepository,
    private val featureToggleRepository: FeatureToggleRepository,
    private val acceptConsentForTrackingUseCase: AcceptConsentForTrackingUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<PrivacySettingsAction, PrivacySettingsResult> {
    /**
     * Each LoadData cancels any earlier settings load through switchMap. The stream emits
     * LoadingStarted, then UserSettingsLoaded, then LoadingFinished. On failure it emits Error and
     * LoadingFailed instead of the loaded value, and LoadingFinished still follows because it is
     * appended after the error handler.
     */
    private val loadSettingsProcessor = ObservableTransformer<PrivacySettingsAction.LoadData, PrivacySettingsResult> { actions ->
        actions.switchMap {
            loadUserSettingsUseCase
                .execute(it.networkEid)
                .map<PrivacySettingsResult> {
                    // A null privacy map counts as empty. Email is shown only when PRIMARY_EMAIL
                    // maps to NETWORK, so a missing key or ONLY_ME gives false.
                    val isShowEmail = (it.privacy ?: mapOf()).get(PrivacyType.PRIMARY_EMAIL) == NETWORK
                    UserSettingsLoaded(isShowEmail)
                }
                .toObservable()
                .onErrorResumeNext { e: Throwable ->
                    Observable
                        .just<PrivacySettingsResult>(Error(e), LoadingFailed)
                }
                .startWithItem(LoadingStarted)
                .concatWith(LoadingFinished)
        }
    }

    /**
     * combineLatestWithPair emits again whenever the toggles or the active user change. filterSome
     * drops the empty user values, so nothing is loaded until a user is present. LoadingFinished
     * comes only after the combined stream ends or fails, not after the first
     * TrackingConsentLoaded.
     */
    private val loadTrackingConsentProcessor = ObservableTransformer<PrivacySettingsAction.LoadData, PrivacySettingsResult> { actions ->
        actions.switchMap {
            combineLatestWithPair(
                featureToggleRepository.observeCombinedToggles(),
                userRepository.observeActiveUser().filterSome()
            )
                .map<PrivacySettingsResult> { (toggles, user) -> TrackingConsentLoaded(toggles, user) }
                .onErrorResumeNext { e: Throwable ->
                    Observable
                        .just<PrivacySettingsResult>(Error(e), LoadingFailed)
                }
                .startWithItem(LoadingStarted)
                .concatWith(LoadingFinished)
        }
    }

    private val updateShareEmailProcessor =
        ObservableTransformer<PrivacySettingsAction.UpdateShowEmail, PrivacySettingsResult> { actions ->
            actions.switchMap {
                // An isShow of true maps to NETWORK and false maps to ONLY_ME. The request carries
                // only the PRIMARY_EMAIL entry.
                val privacyOption = if (it.isShow) NETWORK else ONLY_ME
                val settings = UserSettings(
                    privacy = mapOf(PRIMARY_EMAIL to privacyOption)
                )
                // IsEmailShowUpdated(isShow) is emitted before the save runs, so the UI changes at
                // once. startWithItem comes before onErrorResumeNext, so a failed save adds Error
                // and then the inverted value. For example, a failed save of true ends with
                // IsEmailShowUpdated(false).
                updateUserSettingsUseCase
                    .execute(it.networkEid, settings)
                    .toObservable<PrivacySettingsResult>()
                    .startWithItem(IsEmailShowUpdated(it.isShow))
                    .onErrorResumeNext { e: Throwable ->
                        Observable.just(
                            Error(e),
                            IsEmailShowUpdated(!it.isShow)
                        )
                    }
            }
        }

    private val updateShareUsageDataProcessor =
        ObservableTransformer<PrivacySettingsAction.UpdateShareUsageData, PrivacySettingsResult> { actions ->
            actions.switchMap {
                // This follows the same optimistic pattern for the tracking consent flag. The
                // checked value is emitted first, and on failure Error is followed by the opposite
                // flag.
                acceptConsentForTrackingUseCase.execute(it.networkEid, it.isChecked)
                    .toObservable<PrivacySettingsResult>()
                    .startWithItem(IsShareUsageDataUpdated(it.isChecked))
                    .onErrorResumeNext { e: Throwable ->
                        Observable.just(
                            Error(e),
                            IsShareUsageDataUpdated(!it.isChecked)
                        )
                    }
            }
        }

    /**
     * Results are handled on ioScheduler. publish shares one subscription to the action stream
     * among the four branches. Each LoadData reaches both load transformers, so one LoadData
     * starts both the settings load and the consent load. Their results are merged and may
     * interleave, which means LoadingStarted and LoadingFinished can arrive twice for one
     * LoadData.
     */
    override fun actionProcessor(): ObservableTransformer<PrivacySettingsAction, PrivacySettingsResult> {
        return ObservableTransformer { actions ->
            actions
                .observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(PrivacySettingsAction.LoadData::class.java)
                                .compose(loadSettingsProcessor),
                            shared.ofType(PrivacySettingsAction.LoadData::class.java)
                                .compose(loadTrackingConsentProcessor),
                            shared.ofType(PrivacySettingsAction.UpdateShowEmail::class.java)
                                .compose(updateShareEmailProcessor),
                            shared.ofType(PrivacySettingsAction.UpdateShareUsageData::class.java)
                                .compose(updateShareUsageDataProcessor)
                        )
                    )
                }
        }
    }
}
