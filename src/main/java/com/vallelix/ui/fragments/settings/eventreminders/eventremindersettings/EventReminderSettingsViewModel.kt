/*
 * The view model behind the event reminder dialog: it turns the dialog's calls into
 * EventReminderAction posts and folds EventReminderResult values into an EventRemindersState. load
 * subscribes to one event's reminders and then loads them. select toggles a reminder for the
 * event, and save asks for the current picks to be stored. Load failures and save failures both
 * land in the same error OneShot. A successful save sets saved, which the dialog reads to close.
 */
package com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.fragments.settings.eventreminders.EventReminderAction
import com.vallelix.ui.fragments.settings.eventreminders.EventReminderResult
import com.vallelix.ui.fragments.settings.eventreminders.EventRemindersState
import com.vallelix.ui.fragments.settings.eventreminders.reminderCells
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/** The reminders of one event: loads the choices, keeps the user's picks and saves them. */
class EventReminderSettingsViewModel @Inject constructor(
    interactor: EventReminderSettingsInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<EventReminderAction, EventReminderResult, EventRemindersState>(interactor, uiScheduler, computationScheduler) {

    override fun getDefaultState() = EventRemindersState()

    override fun stateReducer(): (EventRemindersState, EventReminderResult) -> EventRemindersState = { state, result ->
        when (result) {
            is EventReminderResult.RemindersLoaded ->
                state.copy(cells = reminderCells(result.defaultReminders, result.selectedReminders.map { it.minutesBefore }))
            is EventReminderResult.LoadDataFailed -> state.copy(error = OneShot(result.throwable))
            is EventReminderResult.SetEventReminderFailed -> state.copy(error = OneShot(result.throwable))
            // SetEventReminderSuccess is an object, so it is matched without is. Unit only marks
            // that a save finished.
            EventReminderResult.SetEventReminderSuccess -> state.copy(saved = OneShot(Unit))
        }
    }

    /**
     * Both actions name the same network and event and are posted in this order.
     */
    fun load(networkEid: String, eventEid: String) {
        postAction(EventReminderAction.Subscribe(networkEid, eventEid))
        postAction(EventReminderAction.LoadData(networkEid, eventEid))
    }

    fun select(eventEid: String, minutesBefore: Int, isSelected: Boolean) =
        postAction(EventReminderAction.SelectEventReminder(eventEid, minutesBefore, isSelected))

    /**
     * The action carries only the two eids; it holds no list of reminders.
     */
    fun save(networkEid: String, eventEid: String) = postAction(EventReminderAction.SetEventReminder(networkEid, eventEid))
}
