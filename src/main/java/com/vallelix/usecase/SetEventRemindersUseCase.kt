/*
 * Changes the reminders of one message optimistically. The reminders already stored are read
 * first, and SetEventRemindersCallable runs before the request is sent. A successful response goes
 * to SetEventRemindersSuccessConsumer, and any error restores the earlier reminders through
 * setReminderLocally.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.api.models.SetEventRemindersRequest
import com.vallelix.api.models.SetEventRemindersResponse
import com.vallelix.model.Message
import com.vallelix.model.domain.ReminderModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class SetEventRemindersUseCase @Inject constructor(
    internal val messageService: MessageService,
    internal val dbHandler: IDBHandler
) {

    fun execute(
        networkEid: String,
        messageEid: String,
        reminders: List<ReminderModel>
    ): Single<SetEventRemindersResponse> {
        // The snapshot is taken on subscription, before any local change. A message or metadata
        // that isn't stored gives an empty list.
        return Single.fromCallable {
            dbHandler.getMessage(messageEid)?.endUserMetadata?.reminders
                ?: emptyList()
        }
            .flatMap { reminderList ->
                Completable
                    .fromCallable(SetEventRemindersCallable(this, messageEid, reminders))
                    .andThen(
                        messageService.setEventReminder(
                            networkEid,
                            messageEid,
                            SetEventRemindersRequest(reminders)
                        )
                    )
                    .doOnSuccess(SetEventRemindersSuccessConsumer(this, messageEid))
                    .doOnError {
                        // Covers failures of both the callable and the request. doOnError only
                        // restores, so the error still reaches the subscriber.
                        setReminderLocally(messageEid, reminderList)
                    }
            }
    }

    /**
     * Stores the reminders on the message, if it is stored. On failure this overwrites what
     * SetEventRemindersCallable stored before the request with the earlier reminders.
     */
    internal fun setReminderLocally(messageEid: String, oldReminders: List<Message.Reminder>) {
        // Nothing is restored for a message that is no longer stored.
        val message = dbHandler.getMessage(messageEid) ?: return
        message.endUserMetadata?.reminders = oldReminders
        dbHandler.addMessage(message)
    }
}
