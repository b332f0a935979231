package com.vallelix.usecase

import com.vallelix.api.models.SetEventRemindersResponse
import com.vallelix.model.EventReminder
import com.vallelix.model.Message
import com.vallelix.model.domain.ReminderModel
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.Callable

/** Marks the reminders the server accepted as the network's defaults. */
class DefaultEventReminderCallable(
    private val useCase: SetDefaultEventReminderUseCase,
    private val networkEid: String,
    private val response: SetEventRemindersResponse,
) : Callable<Unit> {
    override fun call() = useCase.defaultEventRemindersRepository.update(
        networkEid,
        response.reminders.orEmpty().map { EventReminder(it.minutesBefore, isDefault = true) },
    )
}

/** Stores the chosen reminders before the request, so the event shows them at once. */
class SetEventRemindersCallable(
    private val useCase: SetEventRemindersUseCase,
    private val messageEid: String,
    private val reminders: List<ReminderModel>,
) : Callable<Unit> {
    override fun call() = useCase.setReminderLocally(messageEid, reminders.toLegacy())
}

/** Stores the reminders the server reports as set. */
class SetEventRemindersSuccessConsumer(
    private val useCase: SetEventRemindersUseCase,
    private val messageEid: String,
) : Consumer<SetEventRemindersResponse> {
    override fun accept(response: SetEventRemindersResponse) {
        response.reminders?.let { useCase.setReminderLocally(messageEid, it.toLegacy()) }
    }
}

private fun List<ReminderModel>.toLegacy() = map { Message.Reminder(it.minutesBefore) }
