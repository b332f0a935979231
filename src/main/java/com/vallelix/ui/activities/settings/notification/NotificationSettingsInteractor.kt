/*
 * Turns notification-settings actions into a single stream of results on the IO scheduler, routing
 * each action type through its own processor. Load actions fetch push or email settings and report
 * only failures. Subscribe actions combine stored notification items, screen sections and the
 * privacy level into NotificationsSubscribed states. ChangeSetting and ChangePrivacyLevel each
 * bracket a write between SettingStarted and SettingChanged. Every processor turns errors into
 * Error results, except Subscribe.
 */
package com.vallelix.ui.activities.settings.notification

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Device
import com.vallelix.model.Network
import com.vallelix.model.UserSettings
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.ui.activities.settings.notification.NotificationSettingsResult.NotificationsSubscribed
import com.vallelix.ui.activities.settings.notification.NotificationSettingsResult.SettingChanged
import com.vallelix.ui.activities.settings.notification.NotificationSettingsResult.SettingStarted
import com.vallelix.usecase.ChangePrivacyLevelUseCase
import com.vallelix.usecase.ChangePushNotificationSettingUseCase
import com.vallelix.usecase.ChangeUserNotificationSettingUseCase
import com.vallelix.usecase.GetDeviceIdUseCase
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.usecase.LoadPushNotificationSettingsUseCase
import com.vallelix.usecase.LoadUserSettingsUseCase
import com.vallelix.usecase.model.notification.NotificationSettings
import com.vallelix.util.combineLatestWithTriple
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

/**
 * Implements the Interactor contract; actionProcessor is its only public entry point, and the four
 * processor fields it composes are private.
 */
class NotificationSettingsInteractor @Inject constructor(
    private val changePushSettingsUseCase: ChangePushNotificationSettingUseCase,
    private val changePrivacyLevelUseCase: ChangePrivacyLevelUseCase,
    private val changeUserNotificationSettingUseCase: ChangeUserNotificationSettingUseCase,
    private val loadPushNotificationSettingsUseCase: LoadPushNotificationSettingsUseCase,
    private val loadUserSettingsUseCase: LoadUserSettingsUseCase,
    private val settingsRepository: SettingsRepository,
    private val getNetworkUseCase: GetNetworkUseCase,
    private val getDeviceIdUseCase: GetDeviceIdUseCase,
    private val getGroupTypesUseCase: GetGroupTypesUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
) : Interactor<NotificationSettingsAction, NotificationSettingsResult> {

    /**
     * Emits nothing when a load succeeds, because the Completable becomes an empty Observable;
     * callers learn about the loaded values through the repository streams that Subscribe
     * observes.
     */
    private val loadNotificationSettingsProcessor: ObservableTransformer<NotificationSettingsAction.Load, NotificationSettingsResult> = ObservableTransformer { action ->
        action.flatMap { action ->
            when (action.settingsType) {
                // Push settings need the device id first, so the Single is flat-mapped into the
                // load Completable and the load waits on that lookup.
                SettingsType.NOTIFICATION -> getDeviceIdUseCase.execute()
                    .flatMapCompletable { deviceId ->
                        loadPushNotificationSettingsUseCase.execute(action.networkEid, deviceId)
                    }
                // ignoreElement drops the loaded user settings, so only completion or error
                // matters here.
                SettingsType.EMAIL -> loadUserSettingsUseCase
                    .execute(action.networkEid)
                    .ignoreElement()
                // A null settings type does no work and completes at once.
                null -> Completable.complete()
            }.toObservable<NotificationSettingsResult>().onErrorReturn(NotificationSettingsResult::Error)
        }
    }

    /**
     * Each Subscribe action starts its own long-lived state stream, and flatMap keeps earlier
     * subscriptions running alongside it. This processor has no onErrorReturn.
     */
    private val subscribeProcessor: ObservableTransformer<NotificationSettingsAction.Subscribe, NotificationSettingsResult> = ObservableTransformer { action ->
        action.flatMap { action ->
            val notifications = when (action.settingsType) {
                // Observes only the items that screenToItems maps to action.screen; a screen with
                // no entry observes an empty item list.
                SettingsType.NOTIFICATION -> settingsRepository
                    .observePushNotifications(
                        screenToItems[action.screen]
                            ?: emptyList(),
                    ).distinctUntilChanged()

                SettingsType.EMAIL -> {
                    settingsRepository
                        .observeEmailNotifications(
                            screenToItems[action.screen]
                                ?: emptyList(),
                        ).distinctUntilChanged()
                }

                // A null settings type yields a single empty list, so the combined state can still
                // emit.
                null -> Observable.just(emptyList())
            }

            // Sections come from a Single, so this source emits one list and then completes.
            val sections = observeSections(
                action.screen,
                action.networkEid,
                action.settingsType,
            ).toObservable()
            // Holds an empty Optional on every screen except PUSH_NOTIFICATIONS.
            val privacyLevel = observePrivacyLevel(action.screen).distinctUntilChanged()
            // The three sources are combined into a triple and destructured; distinctUntilChanged
            // suppresses repeated identical triples before they are mapped to state.
            notifications.combineLatestWithTriple(sections, privacyLevel)
                .distinctUntilChanged()
                .map { (notificationSettings, sections, privacyLevel) ->
                    NotificationsSubscribed(action.screen, notificationSettings, sections, privacyLevel.toNullable())
                }
        }
    }

    /**
     * The when has no null branch, unlike the other processors, so it covers only the EMAIL and
     * NOTIFICATION types.
     */
    private val changeSettingProcessor: ObservableTransformer<NotificationSettingsAction.ChangeSetting, NotificationSettingsResult> = ObservableTransformer { action ->
        action.flatMap { action ->
            val setting = when (action.settingsType) {
                SettingsType.EMAIL ->
                    changeUserNotificationSettingUseCase.execute(
                        action.networkEid,
                        UserSettings.NotificationTarget.EMAIL,
                        action.item,
                        action.checked,
                    )
                SettingsType.NOTIFICATION -> {
                    // NEW_UPDATE_ON_TIMELINE is stored as a MOBILE-target user setting rather than
                    // a push setting, even though it sits on the push screen.
                    if (action.item == NotificationItem.NEW_UPDATE_ON_TIMELINE) {
                        changeUserNotificationSettingUseCase.execute(
                            action.networkEid,
                            UserSettings.NotificationTarget.MOBILE,
                            action.item,
                            action.checked,
                        )
                    } else {
                        // Push changes carry no network id or device id; only the item and its
                        // checked state are passed.
                        changePushSettingsUseCase.execute(action.item, action.checked)
                    }
                }
            }
            // On success a subscriber sees SettingStarted followed by SettingChanged. If the write
            // fails, it sees SettingStarted followed by Error, because onErrorReturn replaces the
            // remaining items.
            setting
                .toObservable<NotificationSettingsResult>()
                .startWithItem(SettingStarted)
                .concatWith(SettingChanged)
                .onErrorReturn(NotificationSettingsResult::Error)
        }
    }

    /**
     * Follows the same Started, Changed or Error sequence as changeSettingProcessor, after the UI
     * level is mapped to a device level by toModel.
     */
    private val changePrivacyLevelProcessor: ObservableTransformer<NotificationSettingsAction.ChangePrivacyLevel, NotificationSettingsResult> =
        ObservableTransformer { action ->
            action.flatMap { action ->
                changePrivacyLevelUseCase.execute(action.level.toModel())
                    .toObservable<NotificationSettingsResult>()
                    .startWithItem(SettingStarted)
                    .concatWith(SettingChanged)
                    .onErrorReturn(NotificationSettingsResult::Error)
            }
        }

    /**
     * observeOn moves all processing onto ioScheduler. publish shares one upstream subscription
     * among the four ofType branches, so each action reaches only the processor for its class.
     */
    override fun actionProcessor() = ObservableTransformer<NotificationSettingsAction, NotificationSettingsResult> { action ->
        action.observeOn(ioScheduler)
            .publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(NotificationSettingsAction.Subscribe::class.java).compose(
                            subscribeProcessor,
                        ),
                        shared.ofType(NotificationSettingsAction.Load::class.java).compose(loadNotificationSettingsProcessor),
                        shared.ofType(NotificationSettingsAction.ChangeSetting::class.java).compose(changeSettingProcessor),
                        shared.ofType(NotificationSettingsAction.ChangePrivacyLevel::class.java).compose(changePrivacyLevelProcessor),
                    ),
                )
            }
    }

    /**
     * Wraps the screen in Observable.just so that each branch can return zero or more sections;
     * toList then collects them into one Single list. CONVERSATION and NETWORK therefore yield an
     * empty list.
     */
    private fun observeSections(
        screen: SettingsScreen,
        networkEid: String,
        settingsType: SettingsType?,
    ): Single<List<NotificationSectionModel>> = Observable
        .just(screen)
        .flatMap {
            when (it) {
                SettingsScreen.UPDATES -> getUpdatesObservable(networkEid, settingsType)
                SettingsScreen.CONVERSATION -> Observable.empty()
                SettingsScreen.NETWORK -> Observable.empty()
                // Fixed sections with no group-type name, emitted in the order listed.
                SettingsScreen.PUSH_NOTIFICATIONS -> Observable.fromArray(
                    NotificationSection.UPDATES,
                    NotificationSection.CONVERSATIONS,
                    NotificationSection.NETWORK,
                ).map { NotificationSectionModel(it, null) }
                SettingsScreen.NOTIFICATIONS ->
                    Observable.fromArray(
                        NotificationSection.PUSH_NOTIFICATIONS,
                        NotificationSection.EMAIL_NOTIFICATIONS,
                        NotificationSection.DND,
                    ).map { NotificationSectionModel(it, null) }
                SettingsScreen.EMAIL ->
                    Observable.fromArray(
                        NotificationSection.UPDATES,
                        NotificationSection.CONVERSATIONS,
                        NotificationSection.NETWORK,
                    ).map { NotificationSectionModel(it, null) }
            }
        }
        .toList()

    /**
     * Only the NOTIFICATION type produces update sections; EMAIL and null produce none, so the
     * UPDATES screen shows an empty list for them.
     */
    private fun getUpdatesObservable(
        networkEid: String,
        type: SettingsType?,
    ): Observable<NotificationSectionModel> = when (type) {
        SettingsType.EMAIL -> Observable.empty()
        SettingsType.NOTIFICATION -> {
            // getNetwork is called once per candidate section inside the filter. An enterprise
            // network keeps BUSINESS_UNITS, DEPARTMENTS and GROUPS in that order. Any other
            // network, or a null network, keeps only GROUPS.
            Observable.fromArray(
                NotificationSection.BUSINESS_UNITS,
                NotificationSection.DEPARTMENTS,
                NotificationSection.GROUPS,
            ).filter { section ->
                // business units and departments are shown for enterprise networks only
                getNetworkUseCase.getNetwork(networkEid)?.subscriptionType == Network.Subscription.Type.ENTERPRISE ||
                    section !in listOf(
                        NotificationSection.BUSINESS_UNITS,
                        NotificationSection.DEPARTMENTS,
                    )
            }.map { section ->
                val nameArgType = when (section) {
                    // DEPARTMENTS and BUSINESS_UNITS look up their group-type name by type; GROUPS
                    // passes null to getGroupTypeName.
                    NotificationSection.DEPARTMENTS -> GroupType.DEPARTMENT.type
                    NotificationSection.BUSINESS_UNITS -> GroupType.BUSINESS_UNIT.type
                    else -> null
                }
                // The name returned for the network and type is parsed into a LocalizedGroupType
                // and attached to the section model.
                NotificationSectionModel(
                    section,
                    LocalizedGroupType.parse(
                        getGroupTypesUseCase.getGroupTypeName(networkEid, nameArgType),
                    ),
                )
            }
        }

        null -> Observable.empty()
    }

    /**
     * Wraps the level in an Optional so that other screens can emit an empty value instead of
     * null. This keeps the combined Subscribe stream emitting on every screen.
     */
    private fun observePrivacyLevel(screen: SettingsScreen): Observable<Optional<Device.PrivacyLevel>> = settingsRepository.observePrivacyLevel()
        .map { level ->
            (if (screen == SettingsScreen.PUSH_NOTIFICATIONS) level else null).toOptional()
        }

    /**
     * Maps what a notification reveals to the device privacy level in reverse: showing nothing
     * means HIGH privacy, and showing everything means LOW.
     */
    private fun NotificationSettings.PrivacyLevel.toModel(): Device.PrivacyLevel = when (this) {
        NotificationSettings.PrivacyLevel.SHOW_NOTHING -> Device.PrivacyLevel.HIGH
        NotificationSettings.PrivacyLevel.SHOW_AUTHOR -> Device.PrivacyLevel.MEDIUM
        NotificationSettings.PrivacyLevel.SHOW_ALL -> Device.PrivacyLevel.LOW
    }
}
