/*
 * Turns events from the notification settings screen into actions and folds the results back into
 * NotificationSettingsState. The public methods wrap their arguments in NotificationSettingsAction
 * values and pass them to postAction. The interactor and both schedulers are handed to
 * RxViewModel, while stateReducer builds each next state and uses the mapper to turn subscribed
 * data into rows.
 */
package com.vallelix.ui.activities.settings.notification

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.usecase.model.notification.NotificationSettings
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class NotificationSettingsViewModel @Inject constructor(
    interactor: NotificationSettingsInteractor,
    private val mapper: NotificationSettingMapper,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler,
) : RxViewModel<NotificationSettingsAction, NotificationSettingsResult, NotificationSettingsState>(
        interactor, uiScheduler, computationScheduler,
    ) {
    override fun getDefaultState(): NotificationSettingsState = NotificationSettingsState("", emptyList(), OneShot.empty())

    /**
     * Only Error and NotificationsSubscribed produce a new state; every other result returns the
     * previous instance as it is. An Error keeps the title and items.
     */
    override fun stateReducer() =
        { previousState: NotificationSettingsState, result: NotificationSettingsResult ->
            when (result) {
                is NotificationSettingsResult.Error ->
                    previousState.copy(error = OneShot(result.error))

                NotificationSettingsResult.SettingChanged -> previousState

                NotificationSettingsResult.SettingStarted -> previousState

                is NotificationSettingsResult.NotificationsSubscribed -> {
                    val title = mapper.mapScreenToTitle(result.screen)
                    // Yields zero or one privacy row: a null privacyLevel becomes an empty list,
                    // and a present one is mapped and wrapped in a one-element list.
                    val privacyOption = result.privacyLevel?.let {
                        mapper.mapPrivacyLevel(it)
                    }?.let(::listOf) ?: emptyList()

                    val settings = result.notificationSettings.map { mapper.mapNotificationModel(it) }
                    val sections = result.sections.map {
                        mapper.mapNotificationSection(
                            it.notificationSection,
                            it.localizedGroupType,
                        )
                    }
                    // Replaces the rows rather than merging them, in the order privacy row,
                    // settings, sections. For example, a privacy level, 3 settings and 2 sections
                    // give 6 items with the privacy row at index 0, and without a privacy level
                    // they give 5.
                    previousState.copy(title = title, items = privacyOption + settings + sections)
                }

                NotificationSettingsResult.NotificationsLoaded -> previousState
            }
        }

    fun subscribe(screen: SettingsScreen, networkEid: String, type: SettingsType?) {
        postAction(NotificationSettingsAction.Subscribe(screen, networkEid, type))
    }

    /**
     * Takes type before networkEid, the reverse of subscribe.
     */
    fun load(type: SettingsType?, networkEid: String) {
        postAction(NotificationSettingsAction.Load(type, networkEid))
    }

    fun updateSetting(
        notificationItem: NotificationItem,
        isChecked: Boolean,
        settingsType: SettingsType,
        networkEid: String,
    ) {
        // isChecked is the second argument here but goes last in ChangeSetting.
        postAction(
            NotificationSettingsAction.ChangeSetting(
                notificationItem,
                settingsType,
                networkEid,
                isChecked,
            ),
        )
    }

    fun updatePrivacyLevel(level: NotificationSettings.PrivacyLevel) {
        postAction(
            NotificationSettingsAction.ChangePrivacyLevel(level),
        )
    }
}
