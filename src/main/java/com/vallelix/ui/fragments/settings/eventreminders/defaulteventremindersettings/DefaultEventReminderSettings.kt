/*
 * Defines the actions a screen posts and the results it gets back for a network's default event
 * reminders. It also holds a view model that folds those results into an EventRemindersState. load
 * posts Subscribe and then LoadData for one network, and select posts a single on/off change. The
 * interactor passed to RxViewModel turns the actions into results. The reducer rebuilds the
 * reminder cells from each RemindersLoaded and wraps each Error in a OneShot.
 */
package com.vallelix.ui.fragments.settings.eventreminders.defaulteventremindersettings

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.EventReminder
import com.vallelix.model.domain.ReminderModel
import com.vallelix.ui.fragments.settings.eventreminders.EventRemindersState
import com.vallelix.ui.fragments.settings.eventreminders.reminderCells
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

sealed class DefaultEventReminderSettingsAction {
    /**
     * load posts this ahead of LoadData, for the same network.
     */
    data class Subscribe(val networkEid: String) : DefaultEventReminderSettingsAction()
    data class LoadData(val networkEid: String) : DefaultEventReminderSettingsAction()
    /**
     * One checkbox change: the reminder set minutesBefore minutes ahead of an event, turned on or
     * off.
     */
    data class SelectEventReminder(val networkEid: String, val minutesBefore: Int, val isSelected: Boolean) : DefaultEventReminderSettingsAction()
}

sealed class DefaultEventReminderSettingsResult {
    /** storedEventReminders: the network's choices; selectedReminders: the ones selected as defaults. */
    data class RemindersLoaded(val storedEventReminders: List<EventReminder>, val selectedReminders: List<ReminderModel>) : DefaultEventReminderSettingsResult()
    data class Error(val throwable: Throwable) : DefaultEventReminderSettingsResult()
}

/** The reminders new events of the network get; each change is saved at once. */
class DefaultEventReminderSettingsViewModel @Inject constructor(
    interactor: DefaultEventReminderSettingsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<DefaultEventReminderSettingsAction, DefaultEventReminderSettingsResult, EventRemindersState>(interactor, uiScheduler, computationScheduler) {

    override fun getDefaultState() = EventRemindersState()

    /**
     * Only the minutesBefore of each selected reminder reaches reminderCells, which marks the
     * matching stored choices. The cells are replaced whole, and a load leaves error as it was.
     */
    override fun stateReducer(): (EventRemindersState, DefaultEventReminderSettingsResult) -> EventRemindersState = { state, result ->
        when (result) {
            is DefaultEventReminderSettingsResult.RemindersLoaded ->
                state.copy(cells = reminderCells(result.storedEventReminders, result.selectedReminders.map { it.minutesBefore }))
            is DefaultEventReminderSettingsResult.Error -> state.copy(error = OneShot(result.throwable))
        }
    }

    /**
     * Both actions carry the same networkEid and are posted in this order.
     */
    fun load(networkEid: String) {
        postAction(DefaultEventReminderSettingsAction.Subscribe(networkEid))
        postAction(DefaultEventReminderSettingsAction.LoadData(networkEid))
    }

    fun select(networkEid: String, minutesBefore: Int, isSelected: Boolean) =
        postAction(DefaultEventReminderSettingsAction.SelectEventReminder(networkEid, minutesBefore, isSelected))
}
